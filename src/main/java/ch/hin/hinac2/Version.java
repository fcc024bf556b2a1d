/*
 * Holds the build version string and derives from it a display version and a user-agent value
 * naming the OS and CPU architecture.
 */
package ch.hin.hinac2;

import ch.hin.hinac2.utils.OSHelper;
import ch.hin.hinac2.version.CIVersion;

public class Version {

    private static final String VERSION = CIVersion.VERSION;

    private Version() {}

    public static String getVersion() {
        return VERSION;
    }

    /**
     * Cuts at the first dash, so "1.4.2-beta.3" becomes "1.4.2"; a version with no dash is
     * returned unchanged.
     */
    public static String getDisplayVersion() {
        int index = VERSION.indexOf("-");
        if (index==-1) {
            return VERSION;
        }
        return VERSION.substring(0, index);
    }

    /**
     * Produces text such as "AC2/1.4.2 (macOS 14.1; x64)"; any OS that is not macOS is labelled
     * Windows.
     */
    public static String getUserAgent() {
        StringBuilder sb = new StringBuilder();
        sb.append("AC2/");
        sb.append(VERSION);
        sb.append(" (");
        if (OSHelper.isMac()) {
            sb.append("macOS");
        } else {
            sb.append("Windows");
        }
        sb.append(" "+System.getProperty("os.version"));
        sb.append("; ");
        if (OSHelper.is64Bit()) {
            sb.append("x64");
        } else {
            sb.append("x86");
        }
        sb.append(")");
        return sb.toString();
    }

    /**
     * Recognises clients by the "AC2/" prefix that getUserAgent writes.
     */
    public static boolean isUserAgentHINClient(String userAgentString) {

        return userAgentString.startsWith("AC2/");
    }

}
