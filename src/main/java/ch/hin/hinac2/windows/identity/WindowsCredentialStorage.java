package ch.hin.hinac2.windows.identity;

import ch.hin.hinac2.identity.CredentialStorage;
import ch.hin.hinac2.identity.Credentials;
import ch.hin.hinac2.utils.OSHelper;

import com.sun.jna.Native;
import com.sun.jna.Pointer;
import com.sun.jna.Structure;
import com.sun.jna.platform.win32.WinBase;
import com.sun.jna.ptr.PointerByReference;
import com.sun.jna.win32.StdCallLibrary;
import com.sun.jna.win32.W32APIOptions;

import java.nio.charset.StandardCharsets;
import java.util.Optional;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Reads the legacy key pairs from the Windows Credential Manager: the generic credential
 * {@code hinac2/<hinId>} holds the public key as its user name and the private key (UTF-8) as its
 * secret. Other systems have no such store and find nothing.
 */
public class WindowsCredentialStorage implements CredentialStorage {

    private static final Logger LOGGER = LoggerFactory.getLogger(WindowsCredentialStorage.class);
    private static final int CRED_TYPE_GENERIC = 1;

    /**
     * The enterprise mode only changes how credentials are persisted when written; reading is the same.
     */
    public WindowsCredentialStorage(boolean enterpriseModeEnabled) {
    }

    @Override
    public Optional<Credentials> getCredentials(String hinId) {
        if (!OSHelper.isWindows()) {
            return Optional.empty();
        }
        PointerByReference reference = new PointerByReference();
        if (!CredApi.INSTANCE.CredRead("hinac2/" + hinId, CRED_TYPE_GENERIC, 0, reference)) {
            LOGGER.warn("No credentials for {}: error {}", hinId, Native.getLastError());
            return Optional.empty();
        }
        try {
            Credential credential = new Credential(reference.getValue());
            String privateKey = new String(credential.CredentialBlob.getByteArray(0, credential.CredentialBlobSize),
                    StandardCharsets.UTF_8);
            return Optional.of(new Credentials(credential.UserName.getWideString(0), privateKey));
        } finally {
            CredApi.INSTANCE.CredFree(reference.getValue());
        }
    }

    /**
     * The Credential Manager calls of advapi32, which jna-platform does not map.
     */
    public interface CredApi extends StdCallLibrary {
        CredApi INSTANCE = Native.load("Advapi32", CredApi.class, W32APIOptions.UNICODE_OPTIONS);

        boolean CredRead(String targetName, int type, int flags, PointerByReference credential);

        void CredFree(Pointer buffer);
    }

    /**
     * CREDENTIALW.
     */
    @Structure.FieldOrder({"Flags", "Type", "TargetName", "Comment", "LastWritten", "CredentialBlobSize",
            "CredentialBlob", "Persist", "AttributeCount", "Attributes", "TargetAlias", "UserName"})
    public static class Credential extends Structure {
        public int Flags;
        public int Type;
        public Pointer TargetName;
        public Pointer Comment;
        public WinBase.FILETIME LastWritten;
        public int CredentialBlobSize;
        public Pointer CredentialBlob;
        public int Persist;
        public int AttributeCount;
        public Pointer Attributes;
        public Pointer TargetAlias;
        public Pointer UserName;

        Credential(Pointer pointer) {
            super(pointer);
            read();
        }
    }
}
