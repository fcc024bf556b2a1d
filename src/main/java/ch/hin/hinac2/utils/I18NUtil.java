package ch.hin.hinac2.utils;

import ch.hin.hinac2.config.beans.Config;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Optional;
import java.util.ResourceBundle;
import java.util.function.Function;

/**
 * Utils functions for the support of internationalized (i18n) strings.
 */
public class I18NUtil {

    /**
     * Resolvers are consulted in the order they were added.
     */
    private static final List<Function<Throwable, Optional<String>>> resolvers = new ArrayList<>();

    public static void addExceptionResolver(Function<Throwable, Optional<String>> resolver) {
        resolvers.add(resolver);
    }


    /**
     * Loads the string translations from the {@code LangStrings} locale definitions for the configured locale.
     *
     * @param config the app config with the language setting
     * @return the string translations
     */
    public static ResourceBundle loadStrings(Config config) {
        return loadStrings(config.getLanguage());
    }

    /**
     * Loads the string translations from the {@code LangStrings} locale definitions for the given language {@code lang}. If the language is not
     * supported, the German strings are picked up instead.
     *
     * @param lang the language code (one of {@code de}, {@code fr}, {@code it})
     * @return the string translations
     */
    public static ResourceBundle loadStrings(String lang) {
        // A null lang makes this String switch throw a NullPointerException. Any other unknown
        // code falls back to German.
        String language = switch (lang) {
            case "fr" -> Locale.FRENCH.getLanguage();
            case "it" -> Locale.ITALIAN.getLanguage();
            default -> Locale.GERMAN.getLanguage();
        };
        // The country is always CH, e.g. "fr" requests fr_CH. The usual ResourceBundle candidate
        // fallback then applies.
        return ResourceBundle.getBundle("LangStrings", Locale.of(language, "CH"));
    }

    /**
     * Returns the first error label provided by the registered exception resolvers for the given error. If no resolver provides one, or the
     * error is {@code null}, {@code defaultKey} is returned.
     *
     * @param error      the error to find a label for
     * @param defaultKey the label to fall back to
     * @return the resolved label or {@code defaultKey}
     */
    public static String errorLabelOf(Throwable error, String defaultKey) {
        if (error == null) {
            return defaultKey;
        }
        // The first resolver returning a non-empty label wins. Later resolvers are not applied
        // once one matches.
        return resolvers.stream()
                .flatMap(r -> r.apply(error).stream())
                .findFirst()
                .orElse(defaultKey);
    }

    private I18NUtil() {
    }
}
