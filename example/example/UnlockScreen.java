package example;

import javafx.application.Platform;
import javafx.fxml.FXMLLoader;
import javafx.scene.Scene;
import javafx.stage.Stage;

import tr.com.lormelix.blo.KilitCozEHC;
import tr.com.lormelix.enums.EtugramContext;

/**
 * Shows the unlock screen: sets the security code the PUK is checked against (its encoded form,
 * the argument), loads the KilitCoz view (it names its controller, KilitCozEHC) in a window; the
 * program ends when the window is closed.
 * <p>
 * Example: {@code stubs/run.sh example.UnlockScreen gnzLDuqKcGxMNKFokfhOew==} (the code of 12345)
 */
public class UnlockScreen {

    public static void main(String[] args) {
        // Takes the encoded code, not the PUK. With no argument this throws
        // ArrayIndexOutOfBoundsException before any window opens.
        EtugramContext.setSecurityCode(args[0]);
        // The toolkit runs this on the FX thread and keeps the JVM alive until the last window
        // closes.
        Platform.startup(() -> {
            try {
                Stage stage = new Stage();
                stage.setScene(new Scene(FXMLLoader.load(KilitCozEHC.class.getResource("KilitCoz.fxml"))));
                stage.show();
            } catch (Exception ex) {
                ex.printStackTrace();
                // If the view fails to load, no window ever opens, so the toolkit is stopped to
                // let the program end.
                Platform.exit();
            }
        });
    }
}
