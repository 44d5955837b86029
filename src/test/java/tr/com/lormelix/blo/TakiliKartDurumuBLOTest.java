package tr.com.lormelix.blo;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assumptions.assumeFalse;

import java.awt.GraphicsEnvironment;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import javax.swing.JOptionPane;

import org.junit.jupiter.api.Test;

import com.sun.net.httpserver.HttpServer;

import hosts.HostsStandIn;
import tr.com.lormelix.Dialogs;
import tr.com.lormelix.enums.EtugramContext;

class TakiliKartDurumuBLOTest {

    @Test
    void missingAkisDriverIsDownloadedAndInstalled() throws Exception {
        assumeFalse(GraphicsEnvironment.isHeadless(), "needs a display");
        HttpServer hosts = HostsStandIn.start(0);
        System.setProperty("http.proxyHost", "localhost");
        System.setProperty("http.proxyPort", String.valueOf(hosts.getAddress().getPort()));
        Path driver = Paths.get(System.getenv("ProgramFiles"), "AKIS\\AKiA");
        Files.deleteIfExists(driver);
        EtugramContext.setCardType(1);

        CompletableFuture<Object> install = Dialogs.inBackground(() -> {
            new TakiliKartDurumuBLO().checkSystemInstall();
            return null;
        });
        JOptionPane message = Dialogs.optionPane();
        assertFalse(Files.exists(driver));
        Dialogs.answer(message, JOptionPane.OK_OPTION);
        install.get(60, TimeUnit.SECONDS);
        assertTrue(Files.isDirectory(driver));
        hosts.stop(0);
    }
}
