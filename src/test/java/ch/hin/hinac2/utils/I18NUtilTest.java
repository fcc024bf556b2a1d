/*
 * Scans the Java and FXML sources for message keys, adds the keys built from PasswordStrength
 * names, and requires every key in the German, French and Italian bundles. A second test checks
 * that SDK exceptions map to their error labels, with a default otherwise.
 */
package ch.hin.hinac2.utils;

import ch.hin.hinac2.backend.CTSdkServiceImpl;
import ch.hin.hinac2.utils.PasswordPolicy.PasswordStrength;

import io.cloudtrust.sdk.asymmetric.api.exception.InvalidPinComplexityException;
import io.cloudtrust.sdk.asymmetric.api.exception.InvalidPinException;
import io.cloudtrust.sdk.asymmetric.api.exception.SecureEnclaveNotAvailableException;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.ResourceBundle;
import java.util.Set;
import java.util.TreeSet;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Stream;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

class I18NUtilTest {

    /**
     * Keys as Java string literals and as {@code %key} texts of the views; a ".header" key is optional.
     */
    private static final Pattern KEY = Pattern.compile("\"%?((?:error|common|main|pin|login|migration)\\.[\\w.]+)\"");

    @Test
    void everyKeyTheCodeReadsIsInEachLanguage() throws IOException {
        Set<String> keys = new TreeSet<>();
        // The path is relative to the working directory, so the test must run from the project
        // root.
        try (Stream<Path> files = Files.walk(Path.of("src/main"))) {
            for (Path file : files.filter(f -> f.toString().matches(".*\\.(java|fxml)")).toList()) {
                Matcher matcher = KEY.matcher(Files.readString(file));
                while (matcher.find()) {
                    // The scan drops ".header" keys before the bundle check, so a missing header
                    // text does not fail the test.
                    if (!matcher.group(1).endsWith(".header")) {
                        keys.add(matcher.group(1));
                    }
                }
            }
        }
        // These keys are built from enum names at run time, so the literal scan cannot find them.
        for (PasswordStrength strength : PasswordStrength.values()) {
            keys.add("passwordStrength." + strength.name());
        }
        // The lower bound catches a scan that silently found almost nothing, which would let the
        // bundle check pass trivially.
        assertTrue(keys.size() > 40, keys::toString);
        for (String language : List.of("de", "fr", "it")) {
            ResourceBundle strings = I18NUtil.loadStrings(language);
            assertEquals(language, strings.getLocale().getLanguage());
            keys.forEach(key -> assertTrue(strings.containsKey(key), language + ": " + key));
        }
        // An unsupported language such as "en" falls back to the German bundle.
        assertEquals("de", I18NUtil.loadStrings("en").getLocale().getLanguage());
    }

    @Test
    void sdkExceptionsResolveToTheirLabels() throws ClassNotFoundException {
        Class.forName(CTSdkServiceImpl.class.getName());
        assertEquals("error.ctsdk_invalid_pin_exception", I18NUtil.errorLabelOf(new InvalidPinException("x"), "default"));
        assertEquals("error.ctsdk_invalid_pin_complexity",
                I18NUtil.errorLabelOf(new InvalidPinComplexityException("x"), "default"));
        assertEquals("error.ctsdk_no_tpm", I18NUtil.errorLabelOf(new SecureEnclaveNotAvailableException("x"), "default"));
        // Exceptions without a mapping, and null, both yield the caller's default label.
        assertEquals("default", I18NUtil.errorLabelOf(new IllegalStateException(), "default"));
        assertEquals("default", I18NUtil.errorLabelOf(null, "default"));
    }
}
