/*
 * Handles a sign-in URI. processUri parses it, then stops without a dialog if validateSdkUsage
 * rejects it. A hinId selects migration of that legacy identity, or an error when the identity is
 * not found. Otherwise an existing profile for the URI gets a PIN prompt, and a missing one gets
 * the registration screen. The lookups run on the caller's thread, while every dialog runs on the
 * FX thread through app.bringMainWindowToFrontAndExecuteOnFXThread, owned by the main window.
 */
package ch.hin.hinac2.protocol;

import ch.hin.hinac2.AccessClientApp;
import ch.hin.hinac2.ServiceLocator;
import ch.hin.hinac2.backend.CTSdkService;
import ch.hin.hinac2.controller.PinRegistrationController;
import ch.hin.hinac2.identity.Identity;
import ch.hin.hinac2.ui.AlertBuilder;
import ch.hin.hinac2.utils.I18NUtil;

import io.cloudtrust.sdk.asymmetric.api.dto.AuthenticationProfile;
import io.cloudtrust.sdk.asymmetric.api.exception.AsymmetricSDKException;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.net.URI;
import java.util.Optional;
import java.util.ResourceBundle;

import javafx.fxml.FXMLLoader;
import javafx.scene.Scene;
import javafx.scene.control.ButtonBar;
import javafx.scene.control.ButtonType;
import javafx.scene.control.Dialog;
import javafx.scene.control.PasswordField;
import javafx.stage.Modality;
import javafx.stage.Stage;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Acts on a sign-in URI: migrates the legacy identity it names, logs in with the profile of its
 * userId, or registers a new profile. Every screen is owned by the main window.
 */
public class HINAuthHandler {

    private static final Logger LOGGER = LoggerFactory.getLogger(HINAuthHandler.class);

    /**
     * Used both to approve SDK usage and to reach the main window that owns the dialogs.
     */
    private final AccessClientApp app;

    public HINAuthHandler(AccessClientApp app) {
        this.app = app;
    }

    /**
     * @throws IllegalArgumentException when the URI lacks a required parameter
     */
    public void processUri(URI uri) {
        // A malformed URI throws here, before any service is called or any window moves.
        CTSdkUrlParameters url = CTSdkUrlParameters.fromUri(uri);
        ServiceLocator locator = ServiceLocator.instance();
        CTSdkService ctSdkService = locator.getCTSdkService();
        // When this returns false the URI is dropped here; any message to the person comes from
        // validateSdkUsage itself.
        if (!ctSdkService.validateSdkUsage(locator.getConfiguration(), app)) {
            return;
        }
        // Loaded on each call, so dialogs follow the language configured at that time.
        ResourceBundle strings = I18NUtil.loadStrings(locator.getConfiguration().getConfig());
        // A hinId always takes the migration path, and the profile lookup is skipped.
        if (url.hinId() != null) {
            // Empty when the config does not list the hinId or the storage holds no keys for it;
            // the error alert then names the hinId.
            Optional<Identity> identity = locator.getIdentityManager().getIdentity(url.hinId());
            app.bringMainWindowToFrontAndExecuteOnFXThread(stage -> identity.ifPresentOrElse(
                    legacy -> showPinRegistration(stage, strings, url, legacy),
                    () -> AlertBuilder.errorAlert(stage, strings).message("error.identity_not_found", url.hinId()).show()));
            return;
        }
        try {
            // A failing profile lookup is shown to the person as a login failure, not thrown.
            Optional<AuthenticationProfile> profile = ctSdkService.getProfile(url);
            app.bringMainWindowToFrontAndExecuteOnFXThread(stage -> profile.ifPresentOrElse(
                    existing -> promptPin(stage, strings, url, existing),
                    () -> showPinRegistration(stage, strings, url, null)));
        } catch (AsymmetricSDKException e) {
            app.bringMainWindowToFrontAndExecuteOnFXThread(stage ->
                    AlertBuilder.errorAlert(stage, strings).exception(e, "error.login_failed").show());
        }
    }

    /**
     * Opens the PIN registration screen; with a legacy identity it migrates that identity instead.
     */
    private void showPinRegistration(Stage owner, ResourceBundle strings, CTSdkUrlParameters url, Identity legacy) {
        CTSdkService ctSdkService = ServiceLocator.instance().getCTSdkService();
        Stage dialog = new Stage();
        dialog.initOwner(owner);
        // WINDOW_MODAL blocks only the owning main window while the dialog is open.
        dialog.initModality(Modality.WINDOW_MODAL);
        dialog.setTitle(strings.getString(legacy != null ? "pin.title.migration" : "pin.title.registration"));
        // The final flag is true only when migrating a legacy identity.
        PinRegistrationController controller = new PinRegistrationController(owner, url,
                new PinRegistrationController.PinRegistrationControllerListener() {
                    @Override
                    public void onRegistration(CTSdkUrlParameters parameters, char[] pin) throws AsymmetricSDKException {
                        // The PIN and the OS user name go to migrateProfile when migrating,
                        // otherwise to register.
                        if (legacy != null) {
                            ctSdkService.migrateProfile(parameters, pin, legacy, System.getProperty("user.name"));
                        } else {
                            ctSdkService.register(parameters, pin, System.getProperty("user.name"));
                        }
                    }

                    @Override
                    public void onSuccessfulRegistration() {
                        // Both success and cancel close the dialog.
                        dialog.close();
                    }

                    @Override
                    public void onCancelRegistration() {
                        dialog.close();
                    }
                }, legacy != null);
        FXMLLoader loader = new FXMLLoader(PinRegistrationController.class.getResource("PinRegistration.fxml"), strings);
        loader.setController(controller);
        try {
            dialog.setScene(new Scene(loader.load()));
        } catch (IOException e) {
            // Rethrown unchecked because this runs inside a Consumer, which cannot throw
            // IOException.
            throw new UncheckedIOException(e);
        }
        // show does not wait, so this method returns at once, and the listener closes the dialog
        // later.
        dialog.show();
    }

    /**
     * Asks for the PIN of the profile, then logs in off the FX thread.
     */
    private void promptPin(Stage owner, ResourceBundle strings, CTSdkUrlParameters url, AuthenticationProfile profile) {
        PasswordField pinField = new PasswordField();
        Dialog<String> dialog = new Dialog<>();
        dialog.initOwner(owner);
        dialog.setTitle(strings.getString("login.title"));
        dialog.setHeaderText(String.format(strings.getString("login.header"), profile.username()));
        dialog.getDialogPane().setContent(pinField);
        ButtonType login = new ButtonType(strings.getString("login.title"), ButtonBar.ButtonData.OK_DONE);
        dialog.getDialogPane().getButtonTypes().addAll(login,
                new ButtonType(strings.getString("common.cancel"), ButtonBar.ButtonData.CANCEL_CLOSE));
        // Only the login button yields the PIN text; cancel gives null, so showAndWait returns an
        // empty Optional and nothing happens.
        dialog.setResultConverter(button -> button == login ? pinField.getText() : null);
        // Moves the focus to the PIN field once the dialog is on screen.
        dialog.setOnShown(event -> pinField.requestFocus());
        // The dialog blocks the FX thread until it closes, and the authentication then runs on a
        // virtual thread so the UI keeps responding.
        dialog.showAndWait().ifPresent(pin -> Thread.ofVirtual().start(() -> {
            try {
                ServiceLocator.instance().getCTSdkService().authenticate(url, pin.toCharArray());
            } catch (AsymmetricSDKException | RuntimeException e) {
                // SDK and runtime failures alike are logged and reported as a login failure.
                LOGGER.warn("Login failed", e);
                AlertBuilder.errorAlert(owner, strings).exception(e, "error.login_failed").show();
            }
        }));
    }
}
