/*
 * Checks that a missing card driver is fetched over HTTPS and installed only after the user
 * confirms the program's prompt. HTTPS traffic goes through the HostsStandIn tunnel by way of the
 * JVM proxy and trust-store properties. The driver directory is deleted, checkSystemInstall runs
 * in the background, and the test thread reads and answers its dialog.
 */
package tr.com.lormelix.blo;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assumptions.assumeFalse;

import java.awt.GraphicsEnvironment;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import javax.swing.JOptionPane;

import org.junit.jupiter.api.Test;

import hosts.HostsStandIn;
import tr.com.lormelix.Dialogs;
import tr.com.lormelix.enums.EtugramContext;

class TakiliKartDurumuBLOTest {

    @Test
    void missingAkisDriverIsDownloadedAndInstalled() throws Exception {
        assumeFalse(GraphicsEnvironment.isHeadless(), "needs a display");
        // the driver is fetched over https only: no plain HTTP host answers
        Path trustStore = Paths.get(System.getProperty("java.io.tmpdir"), "hosts-trust.p12");
        // Port 0 lets the system pick a free port, which is read back for https.proxyPort. The
        // same trust-store path is handed both to the tunnel and to javax.net.ssl.trustStore.
        ServerSocket hosts = HostsStandIn.startTunnel(0, trustStore);
        System.setProperty("https.proxyHost", "localhost");
        System.setProperty("https.proxyPort", String.valueOf(hosts.getLocalPort()));
        System.setProperty("javax.net.ssl.trustStore", trustStore.toString());
        System.setProperty("javax.net.ssl.trustStorePassword", "changeit");
        Path driver = Paths.get(System.getenv("ProgramFiles"), "AKIS\\AKiA");
        Files.deleteIfExists(driver);
        EtugramContext.setCardType(1);

        // The check runs on a background thread because it waits on a prompt that only the test
        // thread can answer.
        CompletableFuture<Object> install = Dialogs.inBackground(() -> {
            new TakiliKartDurumuBLO().checkSystemInstall();
            return null;
        });
        JOptionPane message = Dialogs.optionPane();
        // The message is compared exactly, double space included. The driver must still be absent
        // here because the install waits for this answer.
        assertEquals("Lütfen Birazdan Açılacak Tüm  Pencereleri Onaylayarak Kurulumu tamamlayınız.", message.getMessage());
        assertFalse(Files.exists(driver));
        Dialogs.answer(message, JOptionPane.OK_OPTION);
        install.get(60, TimeUnit.SECONDS);
        assertTrue(Files.isDirectory(driver)); // the installer was given as msiexec's own argument
        hosts.close();
    }
}
