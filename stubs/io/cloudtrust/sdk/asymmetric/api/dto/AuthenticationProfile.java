// Stand-in for the vendor's asymmetric credential SDK, which no registry serves (see README).
package io.cloudtrust.sdk.asymmetric.api.dto;

/**
 * A registered sign-in profile; {@code username} is the registration username, {@code environment}
 * the name of the environment it was registered in.
 */
public record AuthenticationProfile(String profileId, String userId, String username, String environment) {
}
