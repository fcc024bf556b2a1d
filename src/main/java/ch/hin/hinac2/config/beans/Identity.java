package ch.hin.hinac2.config.beans;

/**
 * A legacy identity as the config lists it; its keys are in the credential storage.
 */
public class Identity {

    private String hinId;
    private String environment;

    public String getHinId() {
        return hinId;
    }

    public String getEnvironment() {
        return environment;
    }
}
