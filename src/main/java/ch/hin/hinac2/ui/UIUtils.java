package ch.hin.hinac2.ui;

import javafx.application.Platform;
import javafx.scene.control.TextInputControl;

public class UIUtils {

    private UIUtils() {
    }

    /**
     * Empties a PIN or password field; safe from any thread, as the field is changed on the FX thread.
     */
    public static void clearPassword(TextInputControl field) {
        if (Platform.isFxApplicationThread()) {
            field.clear();
        } else {
            Platform.runLater(field::clear);
        }
    }
}
