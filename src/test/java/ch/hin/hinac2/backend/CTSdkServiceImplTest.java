/*
 * Drives CTSdkServiceImpl end to end against the CloudTrust SDK in a fresh temporary home per
 * test: registration, PIN checks, sessions, removal, legacy migration, session refresh, the
 * migration-state check and the login links. Links handed to the UI handler are collected in a
 * list, and the config file is read back to check what was persisted.
 */
package ch.hin.hinac2.backend;

import ch.hin.hinac2.HINEnv;
import ch.hin.hinac2.ServiceLocator;
import ch.hin.hinac2.config.beans.CTSdkMigrationState;
import ch.hin.hinac2.config.beans.Config;
import ch.hin.hinac2.identity.Identity;
import ch.hin.hinac2.protocol.CTSdkUrlParameters;

import io.cloudtrust.sdk.asymmetric.AsymmetricCredentialSdk;
import io.cloudtrust.sdk.asymmetric.api.dto.AuthenticationProfile;
import io.cloudtrust.sdk.asymmetric.api.exception.InvalidPinException;
import io.cloudtrust.sdk.asymmetric.api.exception.ProfileAlreadyExistException;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

import javafx.beans.property.BooleanProperty;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import static ch.hin.hinac2.FxTestSupport.closeDialogShowing;
import static ch.hin.hinac2.FxTestSupport.onFx;
import static ch.hin.hinac2.FxTestSupport.waitUntil;
import static ch.hin.hinac2.FxTestSupport.wireServices;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

class CTSdkServiceImplTest {

    /**
     * Each link the service passes to the UI handler is recorded in call order, for the last test.
     */
    private final List<String> links = new ArrayList<>();
    private CTSdkServiceImpl service;
    private Path configFile;

    @BeforeEach
    void setUp(@TempDir Path home) throws Exception {
        service = wireServices(home, (profile, link) -> links.add(link));
        configFile = home.resolve(".hinac2/config.json");
    }

    private static CTSdkUrlParameters url(String userId) {
        // The username is derived from the user ID; for example "u1" yields "user-u1", which
        // registerLoginLogoutAndRemove asserts.
        return new CTSdkUrlParameters(userId, "PROD", "cdata", "challenge", "user-" + userId, null);
    }

    @Test
    void registerLoginLogoutAndRemove() throws Exception {
        AtomicInteger updates = new AtomicInteger();
        CTSdkListener listener = updates::incrementAndGet;
        service.addListener(listener);

        service.register(url("u1"), "123456".toCharArray(), "me");
        AuthenticationProfile profile = service.getProfiles().getFirst();
        assertEquals("user-u1", profile.username());

        // A wrong PIN throws and leaves no session, so the property must still be false before the
        // correct PIN is used.
        assertThrows(InvalidPinException.class, () -> service.authenticate(url("u1"), "000000".toCharArray()));
        BooleanProperty session = service.profileSessionExistsProperty(profile);
        assertFalse(session.get());
        service.authenticate(url("u1"), "123456".toCharArray());
        // The session flag is set asynchronously after authentication, so the test polls instead
        // of asserting at once.
        waitUntil(session::get);
        // A successful login writes the profile ID into the config file.
        assertTrue(Files.readString(configFile).contains(profile.profileId()));

        service.logout(profile);
        waitUntil(() -> !session.get());

        service.removeProfile(profile);
        assertEquals(List.of(), service.getProfiles());
        assertFalse(Files.readString(configFile).contains(profile.profileId()));
        // Exactly three notifications reach the listener across the steps above; a change in how
        // often the service notifies breaks this count.
        assertEquals(3, updates.get());
    }

    @Test
    void secondRegistrationOfSameUserIsRefused() throws Exception {
        service.register(url("u1"), "123456".toCharArray(), "me");
        // The same user ID is refused even with a different PIN, and the existing profile stays
        // the only one.
        assertThrows(ProfileAlreadyExistException.class, () -> service.register(url("u1"), "654321".toCharArray(), "me"));
        assertEquals(1, service.getProfiles().size());
    }

    @Test
    void migratesLegacyIdentityIntoLoggedInProfile() throws Exception {
        // "legacy1" is the identity that CONFIG_WITH_IDENTITY writes into the config.
        Identity legacy = ServiceLocator.instance().getIdentityManager().getIdentity("legacy1").orElseThrow();
        service.migrateProfile(url("u2"), "123456".toCharArray(), legacy, "me");
        AuthenticationProfile profile = service.getProfile(url("u2")).orElseThrow();
        // Migration leaves the new profile with a session, which shows up asynchronously.
        waitUntil(service.profileSessionExistsProperty(profile)::get);
        assertTrue(ServiceLocator.instance().getIdentityManager().getIdentity("unknown").isEmpty());
    }

    @Test
    void refreshSessionsAnswersFalseInsideItsCacheTime() throws Exception {
        service.register(url("u1"), "123456".toCharArray(), "me");
        AuthenticationProfile profile = service.getProfiles().getFirst();
        // The session is opened through the SDK directly, bypassing the service, so
        // refreshSessions must find it on its own.
        AsymmetricCredentialSdk.getSdk().authenticate("cdata", "u1", "challenge", "123456".toCharArray(), "PROD");
        assertTrue(service.refreshSessions(HINEnv.PROD));
        AsymmetricCredentialSdk.getSdk().closeSessions(profile.profileId());
        // After the SDK closes the profile's sessions, the second refresh answers false.
        assertFalse(service.refreshSessions(HINEnv.PROD));
    }

    @Test
    void migrationCheckUsesStoredStateWhenModeUrlIsUnreachableAndRollbackIsTold() throws Exception {
        Config config = ServiceLocator.instance().getConfiguration().getConfig();
        // On the first check the migration state comes out as LEGACY and is saved; the string
        // match also depends on the config's pretty-printed spacing.
        assertFalse(service.checkHinMigration());
        assertEquals(CTSdkMigrationState.LEGACY, config.getMigrated(HINEnv.PROD));
        assertTrue(Files.readString(configFile).contains("\"PROD\" : \"LEGACY\""));

        // With MIGRATED stored, the next check sets migratedProperty, which happens
        // asynchronously.
        config.setMigrated(HINEnv.PROD, CTSdkMigrationState.MIGRATED);
        service.checkHinMigration();
        waitUntil(service.migratedProperty()::get);

        onFx(() -> {
            // Turning the property back to false on the FX thread makes the service show the
            // German dialog that the next line waits for and closes.
            service.migratedProperty().set(false);
            return null;
        });
        closeDialogShowing("Die Anmeldung verwendet wieder Ihre bisherigen Identitäten.");
    }

    @Test
    void loginAndMigrationLinksCarryTheUsername() {
        service.promptLogin(new AuthenticationProfile("p1", "u1", "alice", "TEST"));
        service.promptMigration(ServiceLocator.instance().getConfiguration().getConfig().getIdentities().getFirst());
        // The login link carries the profile's username as login_hint on the TEST host, and the
        // migration link carries the legacy hinId on the PROD host, in the order of the two calls.
        assertEquals(List.of("https://idp-int.id.test.testhost.example/auth/realms/hinid-test/account?login_hint=alice",
                "https://idp.id.prodhost.example/auth/realms/hinid/asymmetric/v1/migration?username=legacy1"), links);
    }
}
