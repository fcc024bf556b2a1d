package ch.hin.hinac2.update;

import ch.hin.hinac2.backend.CredMapperServiceImpl;
import ch.hin.hinac2.config.Configuration;
import ch.hin.hinac2.system.RuntimePropertiesImpl;
import ch.hin.hinac2.utils.CodeSigningVerifier;

/**
 * Its work belongs to the larger program; this project only creates it in {@code AccessClient.beforeStart}.
 */
public class UpdateManagerImpl {

    public UpdateManagerImpl(Configuration configuration, RuntimePropertiesImpl runtimeProperties,
                             CodeSigningVerifier codeSigningVerifier, UpdateServiceInvoker updateServiceInvoker,
                             String version, CredMapperServiceImpl credMapperService) {
    }
}
