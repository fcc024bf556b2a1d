package ch.hin.hinac2.utils;

public class PasswordPolicy {

    private PasswordPolicy() {
    }

    /**
     * The strength classes, each with the colour and the filling of its strength bar.
     */
    public enum PasswordStrength {
        VERY_WEAK("#d32f2f", 0.2),
        WEAK("#f57c00", 0.4),
        MEDIUM("#fbc02d", 0.6),
        STRONG("#7cb342", 0.8),
        VERY_STRONG("#388e3c", 1.0);

        public final String colorHex;
        public final double progressBarValue;

        PasswordStrength(String colorHex, double progressBarValue) {
            this.colorHex = colorHex;
            this.progressBarValue = progressBarValue;
        }
    }
}
