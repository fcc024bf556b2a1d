// Stand-in for the vendor's asymmetric credential SDK, which no registry serves (see README).
// It talks to no sign-in server: profiles and a hash of their PIN live in a file of the init
// directory, sessions in memory.
package io.cloudtrust.sdk.asymmetric;

import io.cloudtrust.sdk.asymmetric.api.dto.AuthenticationProfile;
import io.cloudtrust.sdk.asymmetric.api.exception.AsymmetricSDKException;
import io.cloudtrust.sdk.asymmetric.api.exception.InvalidPinException;
import io.cloudtrust.sdk.asymmetric.api.exception.NotInitializedException;
import io.cloudtrust.sdk.asymmetric.api.exception.ProfileAlreadyExistException;
import io.cloudtrust.sdk.asymmetric.api.exception.ProfileNotFoundException;

import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.InvalidPathException;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

public class AsymmetricCredentialSdk {

    private static final ObjectMapper MAPPER = new ObjectMapper();
    private static AsymmetricCredentialSdk instance;

    private final Path profilesFile;
    private final Set<String> openSessions = ConcurrentHashMap.newKeySet();

    record StoredProfile(AuthenticationProfile profile, String pinHash) {
    }

    private AsymmetricCredentialSdk(Path profilesFile) {
        this.profilesFile = profilesFile;
    }

    /**
     * Fails when the directory can't be created or written.
     */
    public static synchronized void init(String directory) throws AsymmetricSDKException {
        try {
            Path dir = Files.createDirectories(Path.of(directory));
            if (!Files.isWritable(dir)) {
                throw new IOException("Not writable: " + dir);
            }
            instance = new AsymmetricCredentialSdk(dir.resolve("ctsdk-profiles.json"));
        } catch (IOException | InvalidPathException e) {
            throw new AsymmetricSDKException("Unable to use directory " + directory, e);
        }
    }

    public static synchronized AsymmetricCredentialSdk getSdk() throws NotInitializedException {
        if (instance == null) {
            throw new NotInitializedException("SDK not initialized");
        }
        return instance;
    }

    public synchronized List<AuthenticationProfile> getProfiles() throws AsymmetricSDKException {
        return read().stream().map(StoredProfile::profile).toList();
    }

    /**
     * {@code username} is the computer's user name, which the vendor's SDK hands to its server.
     */
    public void register(String cdata, String userId, String registrationUsername, String challenge, char[] pin,
                         String username, String environment) throws AsymmetricSDKException {
        addProfile(userId, registrationUsername, pin, environment);
    }

    /**
     * Takes over a legacy key pair; the new profile has an open session at once.
     */
    public void migrate(String cdata, String userId, String registrationUsername, String publicKeyBase64,
                        String privateKeyBase64, String challenge, char[] pin, String username, String environment)
            throws AsymmetricSDKException {
        openSessions.add(addProfile(userId, registrationUsername, pin, environment).profileId());
    }

    public synchronized void authenticate(String cdata, String userId, String challenge, char[] pin, String environment)
            throws AsymmetricSDKException {
        StoredProfile stored = read().stream()
                .filter(p -> p.profile().userId().equals(userId) && p.profile().environment().equals(environment))
                .findFirst()
                .orElseThrow(() -> new ProfileNotFoundException("No profile for user " + userId));
        if (!stored.pinHash().equals(hash(stored.profile().profileId(), pin))) {
            throw new InvalidPinException("Invalid PIN");
        }
        openSessions.add(stored.profile().profileId());
    }

    public synchronized void removeProfile(String profileId) throws AsymmetricSDKException {
        List<StoredProfile> profiles = new ArrayList<>(read());
        if (!profiles.removeIf(p -> p.profile().profileId().equals(profileId))) {
            throw new ProfileNotFoundException("No profile " + profileId);
        }
        write(profiles);
        openSessions.remove(profileId);
    }

    public void closeSessions(String profileId) {
        openSessions.remove(profileId);
    }

    public boolean hasOpenedSessions(String profileId) {
        return openSessions.contains(profileId);
    }

    private synchronized AuthenticationProfile addProfile(String userId, String registrationUsername, char[] pin,
                                                          String environment) throws AsymmetricSDKException {
        List<StoredProfile> profiles = new ArrayList<>(read());
        if (profiles.stream().anyMatch(p -> p.profile().userId().equals(userId)
                && p.profile().environment().equals(environment))) {
            throw new ProfileAlreadyExistException("Profile exists for user " + userId);
        }
        AuthenticationProfile profile = new AuthenticationProfile(UUID.randomUUID().toString(), userId,
                registrationUsername, environment);
        profiles.add(new StoredProfile(profile, hash(profile.profileId(), pin)));
        write(profiles);
        return profile;
    }

    private static String hash(String profileId, char[] pin) throws AsymmetricSDKException {
        try {
            MessageDigest digest = MessageDigest.getInstance("SHA-256");
            digest.update(profileId.getBytes(StandardCharsets.UTF_8));
            digest.update(new String(pin).getBytes(StandardCharsets.UTF_8));
            return Base64.getEncoder().encodeToString(digest.digest());
        } catch (NoSuchAlgorithmException e) {
            throw new AsymmetricSDKException("No SHA-256", e);
        }
    }

    private List<StoredProfile> read() throws AsymmetricSDKException {
        try {
            return Files.exists(profilesFile)
                    ? MAPPER.readValue(profilesFile.toFile(), new TypeReference<List<StoredProfile>>() { })
                    : List.of();
        } catch (IOException e) {
            throw new AsymmetricSDKException("Unable to read profiles", e);
        }
    }

    private void write(List<StoredProfile> profiles) throws AsymmetricSDKException {
        try {
            MAPPER.writeValue(profilesFile.toFile(), profiles);
        } catch (IOException e) {
            throw new AsymmetricSDKException("Unable to write profiles", e);
        }
    }
}
