/*
 * Declares what the app needs from the asymmetric credential SDK: profile lookup, registration,
 * migration of a legacy identity, PIN authentication, logout and session refresh. It also exposes
 * JavaFX boolean properties for the migration state and per-profile sessions, so UI code can bind
 * to them.
 */
package ch.hin.hinac2.backend;

import ch.hin.hinac2.AccessClientApp;
import ch.hin.hinac2.HINEnv;
import ch.hin.hinac2.config.Configuration;
import ch.hin.hinac2.identity.Identity;
import ch.hin.hinac2.protocol.CTSdkUrlParameters;

import io.cloudtrust.sdk.asymmetric.api.dto.AuthenticationProfile;
import io.cloudtrust.sdk.asymmetric.api.exception.AsymmetricSDKException;

import java.net.URI;
import java.util.List;
import java.util.Optional;

import javafx.beans.property.BooleanProperty;

public interface CTSdkService {

    /**
     * Returns true when the SDK is usable; the implementation here retries a failed initialization
     * and shows an error alert if it fails again.
     */
    boolean validateSdkUsage(Configuration configuration, AccessClientApp accessClientApp);

    void addListener(CTSdkListener ctSdkListener);

    List<AuthenticationProfile> getProfiles();

    /**
     * The PIN is a char array so the implementation can overwrite it with zero characters after
     * the SDK call.
     */
    void register(CTSdkUrlParameters url, char[] pin, String username) throws AsymmetricSDKException;

    void migrateProfile(CTSdkUrlParameters url, char[] pin, Identity identity, String username)
            throws AsymmetricSDKException;

    Optional<AuthenticationProfile> getProfile(CTSdkUrlParameters urlParameters) throws AsymmetricSDKException;

    void authenticate(CTSdkUrlParameters url, char[] pin) throws AsymmetricSDKException;

    void removeProfile(AuthenticationProfile profile);

    boolean checkHinMigration();

    BooleanProperty migratedProperty();

    BooleanProperty profileSessionExistsProperty(AuthenticationProfile profile);

    void promptMigration(ch.hin.hinac2.config.beans.Identity identity);

    void promptLogin(AuthenticationProfile profile);

    /**
     * Returns true only when the refresh changed the known session state of at least one profile.
     */
    boolean refreshSessions(HINEnv hinEnv);

    void logout(AuthenticationProfile profile) throws AsymmetricSDKException;

    URI getMonitoringUri();

    long getRequestFocusDelayMs();

}
