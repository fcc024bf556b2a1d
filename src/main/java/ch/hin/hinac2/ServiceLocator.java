/*
 * Holds the services the client shares. The constructor keeps only the configuration, the identity
 * manager and the SDK service and discards its other arguments. setInstance publishes the locator
 * through a volatile static field, so a locator set on one thread is seen by readers on others.
 * instance() returns null until setInstance has run, so every caller depends on start-up having
 * called it first.
 */
package ch.hin.hinac2;

import ch.hin.hinac2.backend.CTSdkService;
import ch.hin.hinac2.backend.CredMapperServiceImpl;
import ch.hin.hinac2.config.Configuration;
import ch.hin.hinac2.identity.IdentityManagerImpl;
import ch.hin.hinac2.registration.RegistrationManagerImpl;
import ch.hin.hinac2.session.InMemorySessionStore;
import ch.hin.hinac2.statuschecks.StatusChecksImpl;
import ch.hin.hinac2.system.AutostartProvider;
import ch.hin.hinac2.system.ClientIdentityProvider;
import ch.hin.hinac2.system.OSVersionProvider;
import ch.hin.hinac2.system.RuntimePropertiesImpl;
import ch.hin.hinac2.update.UpdateManagerImpl;
import ch.hin.hinac2.utils.WindowHelper;

/**
 * Holds the services that the client builds at start-up, so that every part reaches the same ones.
 * The services that only the larger program uses are taken and not kept.
 */
public class ServiceLocator {

    /**
     * Volatile, so a locator set during init is visible to the FX thread and to virtual threads
     * without extra locking.
     */
    private static volatile ServiceLocator instance;

    private final Configuration configuration;
    private final IdentityManagerImpl identityManager;
    private final CTSdkService ctSdkService;

    /**
     * Only configuration, identityManager and ctSdkService are stored; the remaining arguments are
     * accepted and dropped.
     */
    public ServiceLocator(Configuration configuration, RuntimePropertiesImpl runtimeProperties,
                          ClientIdentityProvider clientIdentityProvider, IdentityManagerImpl identityManager,
                          RegistrationManagerImpl registrationManager, UpdateManagerImpl updateManager,
                          CredMapperServiceImpl credMapperService, InMemorySessionStore sessionStore,
                          WindowHelper windowHelper, StatusChecksImpl statusChecks, AutostartProvider autostartProvider,
                          OSVersionProvider osVersionProvider, CTSdkService ctSdkService) {
        this.configuration = configuration;
        this.identityManager = identityManager;
        this.ctSdkService = ctSdkService;
    }

    public static ServiceLocator instance() {
        return instance;
    }

    /**
     * Replaces any earlier locator without checks, and a null argument is stored as is.
     */
    public static void setInstance(ServiceLocator serviceLocator) {
        instance = serviceLocator;
    }

    public Configuration getConfiguration() {
        return configuration;
    }

    public IdentityManagerImpl getIdentityManager() {
        return identityManager;
    }

    public CTSdkService getCTSdkService() {
        return ctSdkService;
    }
}
