package ch.hin.hinac2.identity;

import ch.hin.hinac2.AccessClientApp;
import ch.hin.hinac2.backend.CredMapperServiceImpl;
import ch.hin.hinac2.config.Configuration;
import ch.hin.hinac2.session.InMemorySessionStore;
import ch.hin.hinac2.system.RuntimePropertiesImpl;

import java.util.Optional;

/**
 * Finds the legacy identities: those the config lists, with their keys from the credential storage.
 */
public class IdentityManagerImpl {

    private final Configuration configuration;
    private final CredentialStorage credentialStorage;

    public IdentityManagerImpl(Configuration configuration, RuntimePropertiesImpl runtimeProperties, AccessClientApp app,
                               CredMapperServiceImpl credMapperService, InMemorySessionStore sessionStore,
                               CredentialStorage credentialStorage) {
        this.configuration = configuration;
        this.credentialStorage = credentialStorage;
    }

    /**
     * Empty when the config lists no identity with this hinId or the storage holds no keys for it.
     */
    public Optional<Identity> getIdentity(String hinId) {
        return configuration.getConfig().getIdentities().stream()
                .filter(identity -> identity.getHinId().equals(hinId))
                .findFirst()
                .flatMap(identity -> credentialStorage.getCredentials(hinId))
                .map(credentials -> new Identity(hinId, credentials));
    }
}
