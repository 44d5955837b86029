package example;

import javafx.application.Platform;
import javafx.fxml.FXMLLoader;
import javafx.scene.Scene;
import javafx.stage.Stage;

import tr.com.lormelix.blo.KilitCozEHC;

/**
 * Shows the unlock screen: loads the KilitCoz view (it names its controller, KilitCozEHC) in a
 * window; the program ends when the window is closed.
 * <p>
 * Example: {@code stubs/run.sh example.UnlockScreen}
 */
public class UnlockScreen {

    public static void main(String[] args) {
        Platform.startup(() -> {
            try {
                Stage stage = new Stage();
                stage.setScene(new Scene(FXMLLoader.load(KilitCozEHC.class.getResource("KilitCoz.fxml"))));
                stage.show();
            } catch (Exception ex) {
                ex.printStackTrace();
                Platform.exit();
            }
        });
    }
}
