/*
 * Turns the query of a sign-in URI into this record. userId, environment, cdata, challenge and
 * registrationUsername must be present and non-empty; hinId is optional and is null when absent.
 * Values are URL-decoded as UTF-8.
 */
package ch.hin.hinac2.protocol;

import ch.hin.hinac2.utils.StringUtils;

import java.net.URI;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

/**
 * What a sign-in URI asks for; {@code hinId} is set only when it migrates a legacy identity, else null.
 */
public record CTSdkUrlParameters(String userId, String environment, String cdata, String challenge,
                                 String registrationUsername, String hinId) {

    /**
     * Reads {@code hinac2://ctsdk?userId=..&environment=..&cdata=..&challenge=..&registrationUsername=..[&hinId=..]}.
     *
     * @throws IllegalArgumentException when a required parameter is missing
     */
    public static CTSdkUrlParameters fromUri(URI uri) {
        Map<String, String> query = new HashMap<>();
        if (uri.getRawQuery() != null) {
            // Splits on "&" and then at the first "=" only, so values may contain "=". Keys are
            // not decoded. A pair without "=" maps to "", and a repeated key keeps its last value.
            // For example, "userId=a%40b&x" gives userId "a@b" and x "".
            for (String pair : uri.getRawQuery().split("&")) {
                String[] keyValue = pair.split("=", 2);
                query.put(keyValue[0], keyValue.length > 1 ? URLDecoder.decode(keyValue[1], StandardCharsets.UTF_8) : "");
            }
        }
        // The checks run in argument order, so a URI with no query fails on userId first.
        return new CTSdkUrlParameters(required(query, "userId"), required(query, "environment"),
                required(query, "cdata"), required(query, "challenge"), required(query, "registrationUsername"),
                query.get("hinId"));
    }

    /**
     * Throws IllegalArgumentException naming the parameter when it is absent or empty.
     */
    private static String required(Map<String, String> query, String name) {
        String value = query.get(name);
        if (StringUtils.isNullOrEmpty(value)) {
            throw new IllegalArgumentException("Missing parameter " + name);
        }
        return value;
    }
}
