package ch.hin.hinac2.ui;

import javafx.scene.control.TextInputControl;

public class UIUtils {

    private UIUtils() {
    }

    /**
     * Empties a PIN or password field; call it on the FX thread.
     */
    public static void clearPassword(TextInputControl field) {
        field.clear();
    }
}
