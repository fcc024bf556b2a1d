/*
 * Starts the Windows client as a single instance. main first offers its first argument to a
 * running instance over the pipe and launches only if the send fails. beforeStart builds the
 * Windows-specific services and registers them in the ServiceLocator. start then opens the pipe
 * listener on a background thread and passes the first command-line argument, if any, to
 * hinAuthHandler as a URI. Later pipe messages take the same path through messageReceived, and
 * stop closes the pipe before the parent shuts down.
 */
package ch.hin.hinac2.windows;

import ch.hin.hinac2.AccessClientApp;
import ch.hin.hinac2.ServiceLocator;
import ch.hin.hinac2.Version;
import ch.hin.hinac2.backend.CTSdkServiceImpl;
import ch.hin.hinac2.backend.CredMapperServiceImpl;
import ch.hin.hinac2.config.Configuration;
import ch.hin.hinac2.config.JSONConfiguration;
import ch.hin.hinac2.config.beans.Config;
import ch.hin.hinac2.identity.IdentityManagerImpl;
import ch.hin.hinac2.registration.RegistrationManagerImpl;
import ch.hin.hinac2.session.InMemorySessionStore;
import ch.hin.hinac2.statuschecks.StatusChecksImpl;
import ch.hin.hinac2.system.RuntimePropertiesImpl;
import ch.hin.hinac2.update.UpdateManagerImpl;
import ch.hin.hinac2.utils.OSHelper;
import ch.hin.hinac2.windows.identity.WindowsCredentialStorage;
import ch.hin.hinac2.windows.system.WindowsAutostartProvider;
import ch.hin.hinac2.windows.system.WindowsClientIdentityProvider;
import ch.hin.hinac2.windows.system.WindowsPrivilegedExecutionDetector;
import ch.hin.hinac2.windows.system.WindowsRelease;
import ch.hin.hinac2.windows.system.WindowsVersionProvider;
import ch.hin.hinac2.windows.update.WindowsUpdateServiceInvoker;
import ch.hin.hinac2.windows.utils.Win32WindowHelper;
import ch.hin.hinac2.windows.utils.WindowsCodeSigningVerifier;

import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javafx.application.Platform;
import javafx.stage.Stage;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class AccessClient extends AccessClientApp implements Pipe.Consumer {

    private static final Logger LOGGER = LoggerFactory.getLogger(AccessClient.class);

    private Pipe pipe;
    /**
     * Set in beforeStart from the version provider: true only on a Windows Server edition inside a
     * remote session.
     */
    private boolean isTerminalServerEnvironment = false;
    /**
     * One daemon thread runs the pipe loop, so the listener cannot keep the JVM alive after the
     * JavaFX application exits.
     */
    private final ExecutorService pipeExecutor = Executors.newSingleThreadExecutor(r -> {
        Thread t = new Thread(r, "named-pipe-worker");
        t.setDaemon(true);
        return t;
    });

    /**
     * Hands the first argument to a running instance over its pipe; only when none takes it does
     * this start the program.
     */
    public static void main(String[] args) {
        // The argument is encoded as UTF-8, matching the decoding in messageReceived. If the send
        // fails, control falls through and this process launches with all its arguments.
        if (args.length > 0 && Pipe.send(args[0].getBytes(StandardCharsets.UTF_8))) {
            LOGGER.info("Handed the URI to the running instance");
            return;
        }
        launch(args);
    }

    @Override
    public void start(Stage primaryStage) throws Exception {
        // The parent start runs first, so the pipe begins listening only after it returns.
        super.start(primaryStage);

        pipe = new Pipe(this);
        pipeExecutor.submit(pipe);

        if (getParameters().getUnnamed().isEmpty()) {
            LOGGER.info("No command-line arguments received (Windows), waiting for pipe requests...");
        } else {
            // Only the first unnamed argument is used; any others are ignored here.
            String firstArgument = getParameters().getUnnamed().getFirst();
            try {
                hinAuthHandler.processUri(URI.create(firstArgument));
            } catch (IllegalArgumentException e) {
                LOGGER.error("Got invalid URI from command-line: " + firstArgument);
            }
        }
    }

    @Override
    protected void beforeStart() throws Exception {
        try {
            LOGGER.info("Windows release ID: {}", WindowsRelease.getReleaseId());

            WindowsVersionProvider versionProvider = new WindowsVersionProvider();

            // Both conditions must hold; a server edition used at its local console gives false.
            isTerminalServerEnvironment = versionProvider.isWindowsTerminalServer();
            if (isTerminalServerEnvironment) {
                LOGGER.info("Windows Terminal Server environment detected, will disable legacy components");
            }

            boolean enterpriseModeEnabled = OSHelper.isEnterpriseModeEnabled();
            if (enterpriseModeEnabled) {
                LOGGER.info("Enterprise Mode enabled");
            }

            Configuration configuration = new JSONConfiguration();
            RuntimePropertiesImpl runtimeProperties = new RuntimePropertiesImpl(OSHelper.getRuntimeDirectory());
            WindowsClientIdentityProvider clientIdentityProvider = new WindowsClientIdentityProvider();
            // The enterprise-mode flag read above is passed to the credential store.
            WindowsCredentialStorage credentialStorage = new WindowsCredentialStorage(enterpriseModeEnabled);

            Config config = configuration.getConfig();
            // The TLS-trust switch comes from the configured environment and is fixed when the
            // service is built.
            CredMapperServiceImpl credMapperService = new CredMapperServiceImpl(clientIdentityProvider, config.getHINEnv().isTLSTrustDisabled());
            InMemorySessionStore sessionStore = new InMemorySessionStore();
            IdentityManagerImpl identityManager =
                    new IdentityManagerImpl(configuration, runtimeProperties, this, credMapperService, sessionStore, credentialStorage);
            RegistrationManagerImpl registrationManager = new RegistrationManagerImpl(identityManager, credMapperService);
            // The same configuration, runtime properties, credential-mapper service and session
            // store instances are shared by every service registered here.
            ServiceLocator.setInstance(
                    new ServiceLocator(
                            configuration,
                            runtimeProperties,
                            clientIdentityProvider,
                            identityManager,
                            registrationManager,
                            new UpdateManagerImpl(
                                    configuration,
                                    runtimeProperties,
                                    new WindowsCodeSigningVerifier(),
                                    new WindowsUpdateServiceInvoker(),
                                    Version.getVersion(),
                                    credMapperService),
                            credMapperService,
                            sessionStore,
                            new Win32WindowHelper(),
                            new StatusChecksImpl(runtimeProperties),
                            new WindowsAutostartProvider(),
                            versionProvider,
                            new CTSdkServiceImpl(configuration, this)
                    ));
        } catch (Exception e) {
            // The error is logged and then rethrown, so the failure still reaches the caller.
            LOGGER.error("Windows client initialization failed", e);
            throw e;
        }
    }

    @Override
    public void stop() throws Exception {
        // The pipe is stopped before the parent's shutdown runs.
        pipe.stop();
        super.stop();
    }

    @Override
    protected boolean isRunningPrivileged() {
        // A new detector is created on each call, so the result is not cached.
        return new WindowsPrivilegedExecutionDetector().isPrivileged();
    }

    @Override
    public void messageReceived(byte[] data) {
        final String message = new String(data, StandardCharsets.UTF_8);

        LOGGER.info("Received new message via named pipe: {}", message);

        // Platform.runLater puts URI handling on the JavaFX application thread, whichever thread
        // delivered the message.
        Platform.runLater(() -> {
            try {
                hinAuthHandler.processUri(URI.create(message));
            } catch (IllegalArgumentException e) {
                LOGGER.error("Malformed URI received over named pipe", e);
            }
        });
    }
}
