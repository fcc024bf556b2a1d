package ch.hin.hinac2.registration;

import ch.hin.hinac2.backend.CredMapperServiceImpl;
import ch.hin.hinac2.identity.IdentityManagerImpl;

/**
 * Its work belongs to the larger program; this project only creates it in {@code AccessClient.beforeStart}.
 */
public class RegistrationManagerImpl {

    public RegistrationManagerImpl(IdentityManagerImpl identityManager, CredMapperServiceImpl credMapperService) {
    }
}
