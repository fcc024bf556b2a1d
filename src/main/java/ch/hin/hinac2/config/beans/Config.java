package ch.hin.hinac2.config.beans;

import ch.hin.hinac2.HINEnv;

import com.fasterxml.jackson.annotation.JsonAutoDetect;
import com.fasterxml.jackson.annotation.JsonAutoDetect.Visibility;

import java.util.ArrayList;
import java.util.Date;
import java.util.EnumMap;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The settings saved in the config file: its fields are the file's properties.
 */
@JsonAutoDetect(fieldVisibility = Visibility.ANY, getterVisibility = Visibility.NONE, isGetterVisibility = Visibility.NONE)
public class Config {

    private String language = "de";
    private String environment = HINEnv.PROD.name();
    private Map<HINEnv, CTSdkMigrationState> migrated = new EnumMap<>(HINEnv.class);
    private Map<String, Date> lastLogin = new HashMap<>();
    private List<Identity> identities = new ArrayList<>();

    public String getLanguage() {
        return language;
    }

    public String getEnvironment() {
        return environment;
    }

    public HINEnv getHINEnv() {
        return HINEnv.valueOf(environment);
    }

    /**
     * Null while no state was stored for the environment.
     */
    public CTSdkMigrationState getMigrated(HINEnv hinEnv) {
        return migrated.get(hinEnv);
    }

    public void setMigrated(HINEnv hinEnv, CTSdkMigrationState state) {
        migrated.put(hinEnv, state);
    }

    public void setLastLogin(String profileId, Date date) {
        lastLogin.put(profileId, date);
    }

    public void removeLastLogin(String profileId) {
        lastLogin.remove(profileId);
    }

    /**
     * The legacy identities, which the SDK profiles replace once migrated.
     */
    public List<Identity> getIdentities() {
        return identities;
    }
}
