/*
 * Runs the PIN registration form: initialize binds the masked and unmasked PIN fields, hint
 * labels, strength bar and buttons to a PinRegistrationViewModel, and then nothing is read from
 * the fields directly. Clicking register calls doRegister, which marks the model busy and passes
 * the PIN to the listener on a new thread. Outcomes go back to the FX thread through
 * Platform.runLater: success clears both fields and notifies the listener, while failure goes
 * through onRegistrationFailed, which cancels and shows an error alert. The resource bundle is
 * stored in initialize, so that must run before any tooltip or alert is built.
 */
package ch.hin.hinac2.controller;

import ch.hin.hinac2.protocol.CTSdkUrlParameters;
import ch.hin.hinac2.ui.AlertBuilder;
import ch.hin.hinac2.ui.UIUtils;
import ch.hin.hinac2.utils.PasswordPolicy;
import ch.hin.hinac2.viewmodel.PinRegistrationViewModel;

import io.cloudtrust.sdk.asymmetric.api.exception.AsymmetricSDKException;

import java.net.URL;
import java.util.ResourceBundle;

import javafx.application.Platform;
import javafx.fxml.FXML;
import javafx.fxml.Initializable;
import javafx.scene.control.Button;
import javafx.scene.control.CheckBox;
import javafx.scene.control.Label;
import javafx.scene.control.PasswordField;
import javafx.scene.control.ProgressBar;
import javafx.scene.control.TextField;
import javafx.scene.control.Tooltip;
import javafx.stage.Window;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class PinRegistrationController implements Initializable {

    private static final Logger LOGGER = LoggerFactory.getLogger(PinRegistrationController.class);

    @FXML
    private PasswordField pinField;

    @FXML
    private TextField unmaskedPinField;

    @FXML
    private CheckBox unmaskPinCheckBox;

    @FXML
    private Label policyHint;

    @FXML
    private PasswordField pinConfirmationField;

    @FXML
    private CheckBox unmaskPinConfirmationCheckBox;

    @FXML
    private TextField unmaskedPinConfirmationField;

    @FXML
    private ProgressBar passwordStrengthBar;

    @FXML
    private Label pinConfirmHint;

    @FXML
    private ProgressBar progressBar;

    @FXML
    private Button pinRegisterButton;

    @FXML
    private Button cancelButton;

    private final CTSdkUrlParameters ctSdkUrlParameters;
    private final PinRegistrationControllerListener listener;
    private final PinRegistrationViewModel viewModel = new PinRegistrationViewModel();
    /**
     * Chooses which error message key onRegistrationFailed passes to the alert.
     */
    private final boolean sdkMigration;
    private final Window primaryStage;
    /**
     * Null until initialize runs; both the strength tooltip and the error alert read from it.
     */
    private ResourceBundle resourceBundle;

    public PinRegistrationController(Window primaryStage, final CTSdkUrlParameters ctSdkUrlParameters, final PinRegistrationControllerListener listener,
                                     final boolean sdkMigration) {
        this.primaryStage = primaryStage;
        this.ctSdkUrlParameters = ctSdkUrlParameters;
        this.listener = listener;
        this.sdkMigration = sdkMigration;
    }

    @Override
    public void initialize(URL url, ResourceBundle resourceBundle) {
        LOGGER.debug("Initialized PinRegistrationController");

        this.resourceBundle = resourceBundle;

        pinRegisterButton.setOnAction(event -> onRegisterButtonClicked());
        cancelButton.setOnAction(event -> onCancelButtonClicked());

        // Binding disable to busy greys out the PIN field for the whole time a registration runs.
        pinField.textProperty().bindBidirectional(viewModel.pinProperty());
        pinField.disableProperty().bindBidirectional(viewModel.busyProperty());
        // Exactly one of the masked and unmasked fields is visible, and managed=false keeps the
        // hidden one from taking layout space.
        pinField.managedProperty().bind(unmaskPinCheckBox.selectedProperty().not());
        pinField.visibleProperty().bind(unmaskPinCheckBox.selectedProperty().not());

        unmaskedPinField.managedProperty().bind(unmaskPinCheckBox.selectedProperty());
        unmaskedPinField.visibleProperty().bind(unmaskPinCheckBox.selectedProperty());
        // Shares text with the masked field, so toggling the checkbox keeps what was typed.
        unmaskedPinField.textProperty().bindBidirectional(pinField.textProperty());

        policyHint.visibleProperty().bind(viewModel.pinPolicySatisfiedProperty().not());
        policyHint.managedProperty().bind(viewModel.pinPolicySatisfiedProperty().not());

        // Confirmation stays locked until the PIN meets the policy, and also while busy.
        pinConfirmationField.disableProperty().bind(
                viewModel.pinPolicySatisfiedProperty().not().or(viewModel.busyProperty()));
        pinConfirmationField.textProperty().bindBidirectional(viewModel.pinConfirmationProperty());
        pinConfirmationField.managedProperty().bind(unmaskPinConfirmationCheckBox.selectedProperty().not());
        pinConfirmationField.visibleProperty().bind(unmaskPinConfirmationCheckBox.selectedProperty().not());

        unmaskedPinConfirmationField.managedProperty().bind(unmaskPinConfirmationCheckBox.selectedProperty());
        unmaskedPinConfirmationField.visibleProperty().bind(unmaskPinConfirmationCheckBox.selectedProperty());
        unmaskedPinConfirmationField.textProperty().bindBidirectional(pinConfirmationField.textProperty());

        pinConfirmHint.visibleProperty().bind(viewModel.pinConfirmationSatisfiedProperty().not());
        pinConfirmHint.managedProperty().bind(viewModel.pinConfirmationSatisfiedProperty().not());

        // Enablement comes entirely from the view model's canRegister value.
        pinRegisterButton.disableProperty().bind(viewModel.canRegisterProperty().not());
        cancelButton.disableProperty().bind(viewModel.busyProperty());

        progressBar.visibleProperty().bind(viewModel.busyProperty());
        // strength bar
        passwordStrengthBar.visibleProperty().bind(viewModel.pinProperty().isNotEmpty());
        passwordStrengthBar.progressProperty().bind(viewModel.pinStrengthProperty());
        // valueOf turns the class name into an enum constant and throws IllegalArgumentException
        // for any name the enum lacks; VERY_WEAK, for example, reads tooltip key
        // passwordStrength.VERY_WEAK.
        viewModel.pinStrengthClassProperty().addListener((observable, oldValue, newValue) -> {
            PasswordPolicy.PasswordStrength passwordStrength =
                    PasswordPolicy.PasswordStrength.valueOf(newValue);
            passwordStrengthBar.setStyle("-fx-accent: " + passwordStrength.colorHex);
            passwordStrengthBar.setTooltip(new Tooltip(
                    resourceBundle.getString("passwordStrength." + passwordStrength.name())));
        });
        // The listener fires only on changes, so the colour before the first change is set here.
        passwordStrengthBar.setStyle(
                "-fx-accent: " + PasswordPolicy.PasswordStrength.VERY_WEAK.colorHex);

        pinField.requestFocus();
    }

    private void onRegisterButtonClicked() {
        doRegister();
    }

    private void onCancelButtonClicked() {
        if (listener != null) {
            listener.onCancelRegistration();
        }
    }

    /**
     * Reached on the FX thread from doRegister's failure path; the listener is told to cancel
     * before the alert opens, and the key serves as the fallback label when no exception resolver
     * names one.
     */
    public void onRegistrationFailed(Exception e) {
        listener.onCancelRegistration();
        LOGGER.warn("Failed to register profile", e);
        final String messageKey;
        if(sdkMigration){
            messageKey = "error.migration_failed_permanent.error_message";
        } else {
            messageKey = "error.registration_failed";
        }

        AlertBuilder.errorAlert(primaryStage, resourceBundle).exception(e, messageKey).show();
    }

    private void doRegister() {
        // An empty PIN returns at once without setting busy or starting a thread.
        if (viewModel.pinProperty().getValue().isEmpty()) {
            return;
        }

        // Busy is set before the thread starts, so the button and fields lock at once and a second
        // click cannot start a parallel registration.
        viewModel.busyProperty().set(true);

        new Thread(() -> {
            try {
                char[] pin = viewModel.pinProperty().getValue().toCharArray();

                // Blocking work runs here, off the FX thread; a checked SDK exception or any
                // RuntimeException skips the success block.
                listener.onRegistration(ctSdkUrlParameters, pin);

                // JavaFX controls may only be touched on the FX thread, hence the hand-off for
                // clearing fields and notifying success.
                Platform.runLater(() -> {
                    // clear passwords from properties after successful registration, on the FX thread
                    UIUtils.clearPassword(pinField);
                    UIUtils.clearPassword(pinConfirmationField);
                    LOGGER.info("Successfully registered new HIN profile: {}", ctSdkUrlParameters.userId());
                    listener.onSuccessfulRegistration();
                });

            } catch (AsymmetricSDKException | RuntimeException e) {
                Platform.runLater(() -> {
                    LOGGER.error("Failed to register new HIN identity", e);
                    onRegistrationFailed(e);
                });
            } finally {
                // Runs after success or failure, and also when an Error escapes the catch;
                // runLater runs tasks in the order they were posted, so busy clears after the
                // outcome handler.
                Platform.runLater(() -> viewModel.busyProperty().set(false));
            }
        }).start();
    }

    /**
     * onRegistration is called on a background thread and may block, while the other two are
     * invoked on the FX thread.
     */
    public interface PinRegistrationControllerListener {
        void onRegistration(CTSdkUrlParameters ctSdkUrlParameters, char[] pin) throws AsymmetricSDKException;

        void onSuccessfulRegistration();

        void onCancelRegistration();
    }
}
