/*
 * Wraps the static asymmetric credential SDK. The service initializes it in the config directory,
 * runs registration, migration, PIN authentication and logout, and keeps JavaFX properties in step
 * with SDK state. The migrated flag comes from MigrationCheck, which reads the stored state for
 * the environment or polls the environment's mode URL. Per-profile session properties are updated
 * on the FX thread after logins, logouts and refreshes. Logins store last-login times in the
 * configuration. Profile changes notify weakly held listeners. SDK exceptions are mapped to
 * message keys in a static initializer.
 */
package ch.hin.hinac2.backend;

import ch.hin.hinac2.AccessClientApp;
import ch.hin.hinac2.HINEnv;
import ch.hin.hinac2.ServiceLocator;
import ch.hin.hinac2.config.Configuration;
import ch.hin.hinac2.config.ConfigurationException;
import ch.hin.hinac2.config.beans.CTSdkConfig;
import ch.hin.hinac2.config.beans.CTSdkMigrationState;
import ch.hin.hinac2.config.beans.Config;
import ch.hin.hinac2.identity.Identity;
import ch.hin.hinac2.protocol.CTSdkUrlParameters;
import ch.hin.hinac2.ui.AlertBuilder;
import ch.hin.hinac2.ui.SdkMigrationHelper;
import ch.hin.hinac2.utils.ErrorMessageHelper;
import ch.hin.hinac2.utils.I18NUtil;
import ch.hin.hinac2.utils.OSHelper;

import io.cloudtrust.sdk.asymmetric.AsymmetricCredentialSdk;
import io.cloudtrust.sdk.asymmetric.api.dto.AuthenticationProfile;
import io.cloudtrust.sdk.asymmetric.api.exception.AsymmetricSDKException;
import io.cloudtrust.sdk.asymmetric.api.exception.ExpiredCredentialException;
import io.cloudtrust.sdk.asymmetric.api.exception.InvalidPinComplexityException;
import io.cloudtrust.sdk.asymmetric.api.exception.InvalidPinException;
import io.cloudtrust.sdk.asymmetric.api.exception.NotInitializedException;
import io.cloudtrust.sdk.asymmetric.api.exception.ProfileAlreadyExistException;
import io.cloudtrust.sdk.asymmetric.api.exception.ProfileNotFoundException;
import io.cloudtrust.sdk.asymmetric.api.exception.SecureEnclaveNotAvailableException;
import io.cloudtrust.sdk.asymmetric.api.exception.TpmNotAvailableException;
import io.cloudtrust.sdk.asymmetric.api.exception.UnknownCredentialException;
import io.cloudtrust.sdk.asymmetric.api.exception.UserTemporarilyLockedException;

import java.io.IOException;
import java.lang.ref.Reference;
import java.lang.ref.WeakReference;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Consumer;

import javafx.application.Platform;
import javafx.beans.property.BooleanProperty;
import javafx.beans.property.SimpleBooleanProperty;
import javafx.stage.Stage;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class CTSdkServiceImpl implements CTSdkService {

    private static final Logger LOGGER = LoggerFactory.getLogger(CTSdkServiceImpl.class);
    private final CTSdkUIHandler uiHandler;
    private final CTSdkConfig ctSdkConfig;
    /**
     * Held weakly so registering does not keep a listener object alive; cleared references are
     * dropped on each notification, and all access synchronizes on this list.
     */
    private final List<WeakReference<CTSdkListener>> listeners = new ArrayList<>();
    /**
     * Starts false; a change from true to false triggers a migration rollback through the listener
     * installed in the constructor.
     */
    private final BooleanProperty migrated = new SimpleBooleanProperty(false);
    /**
     * Keyed by profile id; entries are created lazily and dropped when a profile is removed.
     */
    private final Map<String, BooleanProperty> profileSessionConnected = new ConcurrentHashMap<>();
    /**
     * Time in epoch milliseconds of the last refresh that passed the throttle; starting at 0 lets
     * the first refreshSessions call through.
     */
    private long lastSessionRefresh = 0;
    /**
     * Non-null after a failed initializeSdk call; validateSdkUsage checks it to decide whether to
     * retry.
     */
    private Exception initializationException = null;
    private final MigrationCheck migrationCheck;

    static {
        // Runs when the class loads, so the exception mapping is in place before any instance can
        // raise an SDK exception.
        initializeExceptionLabel();
    }

    public static void initializeExceptionLabel() {
        // Maps each listed SDK exception type to a message key, with no TPM and no Secure Enclave
        // sharing one key; any other exception maps to an empty Optional.
        I18NUtil.addExceptionResolver(e -> Optional.ofNullable(switch (e) {
            case ProfileNotFoundException e1 -> "error.ctsdk_profile_not_found";
            case ExpiredCredentialException e1 -> "error.ctsdk_expired_credentials";
            case InvalidPinComplexityException e1 -> "error.ctsdk_invalid_pin_complexity";
            case InvalidPinException e1 -> "error.ctsdk_invalid_pin_exception";
            case ProfileAlreadyExistException e1 -> "error.ctsdk_profile_already_exists";
            case UnknownCredentialException e1 -> "error.ctsdk_unknown_credential_exception";
            case UserTemporarilyLockedException e1 -> "error.ctsdk_user_temporarily_locked";
            case TpmNotAvailableException e1 -> "error.ctsdk_no_tpm";
            case SecureEnclaveNotAvailableException e1 -> "error.ctsdk_no_tpm";
            default -> null;
        }));
    }

    public CTSdkServiceImpl(Configuration configuration, CTSdkUIHandler uiHandler) throws IOException {
        migrationCheck = new MigrationCheck();
        this.ctSdkConfig = CTSdkConfig.readConfig();
        this.uiHandler = uiHandler;
        migrated.addListener((observable, oldValue, newValue) -> {
            // Only a change from true to false rolls the migration back; setting false for the
            // first time or setting the same value again does nothing.
            if (oldValue && !newValue) {
                SdkMigrationHelper.rollbackMigration();
            }
        });
        // There is no app yet, so a failed initialization shows its alert without an owner stage;
        // the constructor does not throw, and validateSdkUsage retries later.
        initializeSdk(configuration, null);
    }

    @Override
    public boolean validateSdkUsage(Configuration configuration, AccessClientApp accessClientApp) {
        // A previous success is not checked again.
        if (initializationException == null) {
            return true;
        }
        return initializeSdk(configuration, accessClientApp);
    }

    /**
     * Synchronized so that concurrent retries do not interleave SDK init with writes to
     * initializationException.
     */
    private synchronized boolean initializeSdk(Configuration configuration, AccessClientApp accessClientApp) {
        // Cleared first so that a retry that succeeds returns true.
        initializationException = null;
        try {
            AsymmetricCredentialSdk.init(OSHelper.getConfigDirectory().toString());
        } catch (Exception e) {
            LOGGER.error("Caught error during initialization", e);
            initializationException = e;
        }
        if (initializationException != null) {
            // The alert reads initializationException when the consumer runs; with an app it runs
            // on the FX thread after the main window comes to the front, otherwise it is shown at
            // once with a null stage.
            Consumer<Stage> alertNotice = stage ->
                    AlertBuilder.errorAlert(stage, I18NUtil.loadStrings(configuration.getConfig()))
                            .exception(initializationException, "error.startup_error")
                            .show(true);
            if (accessClientApp != null) {
                accessClientApp.bringMainWindowToFrontAndExecuteOnFXThread(alertNotice);
            } else {
                alertNotice.accept(null);
            }
        }
        return initializationException == null;
    }

    @Override
    public boolean checkHinMigration() {
        // Runs synchronously and may make an HTTP request; off the FX thread, propagateMigrated
        // defers the property update with runLater, so the value returned here may still be the
        // old one.
        migrationCheck.run();
        return migratedProperty().get();
    }

    /**
     * Matches on user id alone; environment and username are not compared.
     */
    public static boolean profileMatches(CTSdkUrlParameters urlParameters, AuthenticationProfile profile) {
        return urlParameters.userId().equals(profile.userId());
    }

    @Override
    public void addListener(CTSdkListener ctSdkListener) {
        synchronized (listeners) {
            listeners.add(new WeakReference<>(ctSdkListener));
        }
    }

    /**
     * Listener callbacks run on the caller's thread while the list lock is held.
     */
    private void profilesUpdated() {
        synchronized (listeners) {
            listeners.removeIf(ref -> ref.get() == null);
            listeners.stream()
                    .map(Reference::get)
                    .filter(Objects::nonNull)
                    .forEach(CTSdkListener::onProfilesUpdated);
        }
    }

    /**
     * Used only for log lines; it returns the literal "Not found" when no profile matches, so the
     * line is still written.
     */
    private String findUsername(CTSdkUrlParameters url) throws AsymmetricSDKException {
        return getProfile(url)
                .map(AuthenticationProfile::username)
                .orElse("Not found");
    }

    @Override
    public Optional<AuthenticationProfile> getProfile(CTSdkUrlParameters urlParameters) throws AsymmetricSDKException {
        // Returns the first profile with the URL's user id; an uninitialized SDK is logged and
        // gives empty, while other SDK errors reach the caller.
        try {
            return AsymmetricCredentialSdk.getSdk().getProfiles().stream()
                    .filter(profile -> profileMatches(urlParameters, profile))
                    .findFirst();
        } catch (NotInitializedException notInitializedException) {
            LOGGER.warn("Sdk not initialized");
        }
        return Optional.empty();
    }

    private List<AuthenticationProfile> getProfiles(HINEnv hinEnv) throws AsymmetricSDKException {
        // Profile environment strings must equal constant names of the environment enum; otherwise
        // valueOf throws IllegalArgumentException.
        return AsymmetricCredentialSdk.getSdk().getProfiles().stream()
                .filter(profile -> HINEnv.valueOf(profile.environment()) == hinEnv)
                .toList();
    }

    @Override
    public List<AuthenticationProfile> getProfiles() {
        try {
            // Any SDK error gives an empty immutable list, so callers cannot tell no profiles
            // apart from a failure.
            return AsymmetricCredentialSdk.getSdk().getProfiles();
        } catch (AsymmetricSDKException e) {
            LOGGER.warn("Sdk error", e);
            return List.of();
        }
    }

    @Override
    public void removeProfile(AuthenticationProfile profile) {
        // Sessions are closed first; a logout failure is only logged so that removal still goes
        // ahead.
        try {
            logout(profile);
        } catch (AsymmetricSDKException e) {
            LOGGER.info("Unable to log out during removal", e);
        }
        try {
            AsymmetricCredentialSdk.getSdk().removeProfile(profile.profileId());
            // Runs only after the SDK removal succeeds; an SDK error becomes an unchecked
            // exception that skips profilesUpdated, while a configuration error shows a dialog and
            // listeners are still notified.
            profileSessionConnected.remove(profile.profileId());
            Configuration configuration = ServiceLocator.instance().getConfiguration();
            configuration.getConfig().removeLastLogin(profile.profileId());
            configuration.save();
        } catch (AsymmetricSDKException e) {
            throw new CTSdkRuntimeException("Unexpected error when removing profiles", e);
        } catch (ConfigurationException e) {
            ErrorMessageHelper.showErrorDialog(e.getMessage());
        }
        profilesUpdated();
    }

    @Override
    public void authenticate(CTSdkUrlParameters url, char[] pin) throws AsymmetricSDKException {
        // findUsername queries the SDK again, so the guard skips that lookup when info logging is
        // off.
        if (LOGGER.isInfoEnabled()) {
            LOGGER.info("Authenticating username {} [{}] (userId: {})", findUsername(url), url.environment(), url.userId());
        }
        AsymmetricCredentialSdk.getSdk().authenticate(url.cdata(), url.userId(), url.challenge(), pin,
                url.environment());
        // Overwrites the caller's PIN array once the SDK call returns, so callers must not reuse
        // it.
        Arrays.fill(pin, '\0');
        // When a profile matches the URL's user id, the login is recorded and a delayed session
        // check starts.
        getProfile(url).ifPresent(this::onLogin);
    }

    @Override
    public void register(CTSdkUrlParameters url, char[] pin, String username) throws AsymmetricSDKException {
        if (LOGGER.isInfoEnabled()) {
            LOGGER.info("Registering username {} [{}] (userId: {})", url.registrationUsername(), url.environment(), url.userId());
        }
        AsymmetricCredentialSdk.getSdk().register(url.cdata(), url.userId(), url.registrationUsername(), url.challenge(), pin,
                username, url.environment());
        Arrays.fill(pin, '\0');
        // Registration only notifies listeners; unlike authenticate and migrateProfile, it records
        // no login and marks no session.
        profilesUpdated();
    }

    @Override
    public void migrateProfile(CTSdkUrlParameters url, char[] pin, Identity identity, String username)
            throws AsymmetricSDKException {
        if (LOGGER.isInfoEnabled()) {
            LOGGER.info("Migrating hinId {} -> username {} [{}] (userId: {})",
                    identity.getHinId(),
                    url.registrationUsername(),
                    url.environment(),
                    url.userId());
        }
        // The legacy identity's key pair goes to the SDK's migrate call as Base64 text along with
        // the new PIN and username.
        String publicKeyBase64 = identity.getCredentials().getPublicKeyBase64();
        String privateKeyBase64 = identity.getCredentials().getPrivateKeyBase64();
        AsymmetricCredentialSdk.getSdk().migrate(url.cdata(), url.userId(), url.registrationUsername(), publicKeyBase64,
                privateKeyBase64, url.challenge(), pin, username, url.environment());
        Arrays.fill(pin, '\0');
        getProfile(url).ifPresent(this::onLogin);
    }

    @Override
    public BooleanProperty migratedProperty() {
        return migrated;
    }

    @Override
    public BooleanProperty profileSessionExistsProperty(AuthenticationProfile profile) {
        return getProfileSessionConnectedProperty(profile);
    }

    /**
     * Even if saving the last-login date fails and shows a dialog, the finally block still
     * notifies listeners and marks the session connected.
     */
    private void onLogin(AuthenticationProfile profile) {
        try {
            Configuration configuration = ServiceLocator.instance().getConfiguration();
            configuration.getConfig().setLastLogin(profile.profileId(), new Date());
            configuration.save();
        } catch (ConfigurationException e) {
            ErrorMessageHelper.showErrorDialog(e.getMessage());
        } finally {
            profilesUpdated();
            waitAndRefreshSession(profile, true);
        }
    }

    @Override
    public void logout(AuthenticationProfile profile) throws AsymmetricSDKException {
        // The profile shows as disconnected at once, and the real state is checked again after the
        // configured delay.
        AsymmetricCredentialSdk.getSdk().closeSessions(profile.profileId());
        waitAndRefreshSession(profile, false);
    }

    @Override
    public void promptLogin(AuthenticationProfile profile) {
        // Without a profile the configured environment is used; the link's "<username>" marker is
        // replaced with the profile's username.
        String env = getEnvOrDefaultOf(profile);
        String link = ctSdkConfig.loginLink().get(env);
        // An environment with no configured login link is only logged, and the UI gets no call.
        if (link != null) {
            uiHandler.handleCTSdkLink(profile, link.replace("<username>", profile.username()));
        } else {
            LOGGER.info("No link for env {}", env);
        }
    }

    @Override
    public void promptMigration(ch.hin.hinac2.config.beans.Identity identity) {
        // The handler gets no profile because none exists yet; the link comes from the identity's
        // environment, with "<username>" replaced by its id.
        uiHandler.handleCTSdkLink(null,
                ctSdkConfig.migrationLink().get(identity.getEnvironment())
                        .replace("<username>", identity.getHinId()));
    }

    private static String getEnvOrDefaultOf(AuthenticationProfile profile) {
        if (profile != null) {
            return profile.environment();
        }
        return ServiceLocator.instance().getConfiguration().getConfig().getEnvironment();
    }

    @Override
    public boolean refreshSessions(HINEnv hinEnv) {
        // Throttle: a call made less than refreshSessionCacheSec after the last accepted one
        // returns false without asking the SDK. For example, with 30 s configured, a call 10 s
        // after the last does nothing.
        if (System.currentTimeMillis() - lastSessionRefresh < Duration.ofSeconds(ctSdkConfig.refreshSessionCacheSec())
                .toMillis()) {
            return false;
        }
        // Stamped before the SDK query, so a failed refresh also starts a new throttle window.
        lastSessionRefresh = System.currentTimeMillis();
        try {
            // toList calls refreshSession on every profile before contains looks at the results;
            // anyMatch would stop at the first change and leave the remaining profiles stale.
            return getProfiles(hinEnv).stream()
                    .map(this::refreshSession)
                    .toList()
                    .contains(Boolean.TRUE);
        } catch (AsymmetricSDKException e) {
            LOGGER.info("Status of session failed", e);
        }
        return false;
    }

    /**
     * Sets the expected state at once so the UI responds immediately; a virtual thread then sleeps
     * loginRefreshProfileDelayMs and replaces it with the SDK's answer.
     */
    private void waitAndRefreshSession(AuthenticationProfile profile, boolean connected) {
        propagateProfileSession(profile, connected);
        Thread.ofVirtual().start(() -> {
            try {
                Thread.sleep(ctSdkConfig.loginRefreshProfileDelayMs());
            } catch (InterruptedException e) {
                // On interrupt the flag is restored and the thread ends with an exception, so the
                // delayed refresh does not run.
                Thread.currentThread().interrupt();
                throw new CTSdkRuntimeException("Unable to check sessions", e);
            }
            refreshSession(profile);
        });
    }

    private void propagateProfileSession(AuthenticationProfile profile, boolean connected) {
        // Properties bound to the UI must change on the FX thread, so calls from other threads are
        // queued with runLater.
        Runnable set = () -> getProfileSessionConnectedProperty(profile).set(connected);
        if (!Platform.isFxApplicationThread()) {
            Platform.runLater(set);
        } else {
            set.run();
        }
    }

    private BooleanProperty getProfileSessionConnectedProperty(AuthenticationProfile profile) {
        if (profile != null) {
            // Returns the same property instance for a profile id each time, so bindings made
            // earlier see later updates.
            return profileSessionConnected.computeIfAbsent(profile.profileId(), profileId -> new SimpleBooleanProperty(false));
        } else {
            // no profile defined when getting sessions without any profile yet
            return new SimpleBooleanProperty();
        }
    }

    /**
     * Reports a change when the SDK's answer differs from the property's current value, read
     * before the update is queued; an SDK error is logged and counts as no change.
     */
    private Boolean refreshSession(AuthenticationProfile profile) {
        try {
            boolean hasSession = AsymmetricCredentialSdk.getSdk().hasOpenedSessions(profile.profileId());
            boolean refreshed = getProfileSessionConnectedProperty(profile).get() != hasSession;
            propagateProfileSession(profile, hasSession);
            return refreshed;
        } catch (AsymmetricSDKException e) {
            LOGGER.info("Status of session failed", e);
        }
        return false;
    }

    @Override
    public URI getMonitoringUri() {
        return ctSdkConfig.statusCheckUri();
    }

    @Override
    public long getRequestFocusDelayMs() {
        return ctSdkConfig.requestFocusDelayMs();
    }

    /**
     * Constant names are looked up from the app's environment name in MigrationCheck, so both
     * enums must use the same names; TEST and INT share the same host and realm.
     */
    private enum ClientCtSdkEnvironment {
        HINID_STAGING("idp-staging.dev.provider.example", "hinid"),
        DEV("idp-int.id.dev.testhost.example", "hinid-dev"),
        LAB("idp-pp.id.lab.testhost.example", "hinid-lab"),
        TEST("idp-int.id.test.testhost.example", "hinid-test"),
        INT("idp-int.id.test.testhost.example", "hinid-test"),
        PREPROD("idp-pp.id.pre.testhost.example", "hinid-pre"),
        PROD("idp.id.prodhost.example", "hinid");

        private final String baseUri;

        ClientCtSdkEnvironment(String host, String realm) {
            baseUri = "https://" + host + "/auth/realms/" + realm;
        }

        private URL getUrl(String path) throws MalformedURLException, URISyntaxException {
            return new URI(baseUri + path).toURL();
        }

        public URL getModeUrl() throws MalformedURLException, URISyntaxException {
            // The server answers this path with a migration state name as plain text.
            return getUrl("/asymmetric/v1/mode");
        }

    }

    /**
     * An inner class so it can set the outer migrated property; firstCheck forces one save and
     * propagation per service instance, even when the state has not changed.
     */
    private class MigrationCheck {
        private boolean firstCheck = true;

        public void run() {
            try {
                Configuration configuration = ServiceLocator.instance().getConfiguration();
                Config config = configuration.getConfig();
                HINEnv hinEnv = config.getHINEnv();
                // A stored MIGRATED state skips the network check entirely and is only propagated.
                if (config.getMigrated(hinEnv) == CTSdkMigrationState.MIGRATED) {
                    propagateMigrated(true);
                    return;
                }
                // Precedence is the server's answer, then the stored state, then LEGACY; for
                // example, an unreachable server with nothing stored gives LEGACY. An environment
                // with no matching constant makes valueOf throw, which the RuntimeException catch
                // below handles.
                CTSdkMigrationState state = getEnvStatus(ClientCtSdkEnvironment.valueOf(hinEnv.toString()).getModeUrl())
                        .or(() -> Optional.ofNullable(config.getMigrated(hinEnv)))
                        .orElse(CTSdkMigrationState.LEGACY);
                // Saves and propagates only on a change, or on the first run, so the property
                // starts out matching the stored state.
                if (state != config.getMigrated(hinEnv) || firstCheck) {
                    config.setMigrated(hinEnv, state);
                    configuration.save();
                    firstCheck = false;
                    propagateMigrated(state.useSdk());
                }
            } catch (MalformedURLException | URISyntaxException e) {
                // URL construction errors get a dialog as well as a log entry, since retrying
                // cannot fix them.
                LOGGER.warn("Configuration issue: unable to create migration detection url", e);
                ErrorMessageHelper.showExceptionDialog("Configuration issue: unable to create migration detection url",
                        List.of(e), "common.copyToClipboard");
            } catch (RuntimeException | ConfigurationException e) {
                // ignore other exceptions
                LOGGER.error("Unable to check migration url", e);
            }
        }

        /**
         * Trims the response body and reads it as a state name; timeouts, I/O errors and unknown
         * names (valueOf throws) all give empty so the caller falls back, and the connection is
         * always disconnected.
         */
        private Optional<CTSdkMigrationState> getEnvStatus(URL url) {
            HttpURLConnection connection = null;
            try {
                connection = (HttpURLConnection) url.openConnection();
                // The same millisecond timeout applies to both connect and read.
                connection.setConnectTimeout(ctSdkConfig.migrationCheckTimeout());
                connection.setReadTimeout(ctSdkConfig.migrationCheckTimeout());
                String responseString = new String(connection.getInputStream().readAllBytes()).strip();
                CTSdkMigrationState state = CTSdkMigrationState.valueOf(responseString);
                LOGGER.info("Received response ->{}<- --> {}", responseString, state);
                return Optional.of(state);
            } catch (RuntimeException | IOException e) {
                LOGGER.warn("Unable to check migration", e);
            } finally {
                if (connection != null) {
                    connection.disconnect();
                }
            }
            return Optional.empty();
        }

        private void propagateMigrated(boolean migrated) {
            LOGGER.info("Migration status change detected: {}", migrated);
            // The property is bound to the UI, so updates from other threads are queued on the FX
            // thread.
            if (Platform.isFxApplicationThread()) {
                CTSdkServiceImpl.this.migrated.set(migrated);
            } else {
                Platform.runLater(() -> CTSdkServiceImpl.this.migrated.set(migrated));
            }
        }
    }
}
