package ch.hin.hinac2.utils;

import ch.hin.hinac2.utils.PasswordPolicy.PasswordStrength;

import java.util.stream.Stream;

/**
 * The rule a new PIN must meet and how strong it is.
 */
public class PinPolicy {

    private static final int MIN_LENGTH = 6;

    private PinPolicy() {
    }

    public static boolean satisfiesPolicy(String pin) {
        return pin.length() >= MIN_LENGTH;
    }

    /**
     * One step up for reaching 6, 8 and 12 characters, and one for each kind of character (digits,
     * lower case, upper case, others) beyond the first.
     */
    public static PasswordStrength getPinStrength(String pin) {
        if (pin.isEmpty()) {
            return PasswordStrength.VERY_WEAK;
        }
        long kinds = Stream.of("\\p{Digit}", "\\p{Lower}", "\\p{Upper}", "[^\\p{Alnum}]")
                .filter(kind -> pin.matches(".*" + kind + ".*"))
                .count();
        int score = (int) kinds - 1;
        for (int length : new int[]{MIN_LENGTH, 8, 12}) {
            if (pin.length() >= length) {
                score++;
            }
        }
        PasswordStrength[] values = PasswordStrength.values();
        return values[Math.min(score, values.length - 1)];
    }
}
