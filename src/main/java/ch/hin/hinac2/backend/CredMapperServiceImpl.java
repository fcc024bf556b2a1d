package ch.hin.hinac2.backend;

import ch.hin.hinac2.system.ClientIdentityProvider;

/**
 * Its work belongs to the larger program; this project only creates it in {@code AccessClient.beforeStart}.
 */
public class CredMapperServiceImpl {

    public CredMapperServiceImpl(ClientIdentityProvider clientIdentityProvider, boolean tlsTrustDisabled) {
    }
}
