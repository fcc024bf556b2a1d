package ch.hin.hinac2.identity;

import java.util.Optional;

/**
 * The system's store of the legacy identities' key pairs.
 */
public interface CredentialStorage {

    Optional<Credentials> getCredentials(String hinId);
}
