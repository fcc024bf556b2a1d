/*
 * UI callback that receives the service's login and migration links.
 */
package ch.hin.hinac2.backend;

import io.cloudtrust.sdk.asymmetric.api.dto.AuthenticationProfile;

public interface CTSdkUIHandler {

    void handleCTSdkLink(AuthenticationProfile profile, String link);

}
