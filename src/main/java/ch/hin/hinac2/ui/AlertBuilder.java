package ch.hin.hinac2.ui;

import ch.hin.hinac2.utils.ErrorMessageHelper;
import ch.hin.hinac2.utils.I18NUtil;

import java.util.MissingResourceException;
import java.util.Optional;
import java.util.ResourceBundle;
import java.util.concurrent.Semaphore;
import java.util.function.Consumer;

import javafx.scene.control.Alert;
import javafx.scene.control.ButtonType;
import javafx.stage.Modality;
import javafx.stage.Window;

import static ch.hin.hinac2.utils.StringUtils.isNullOrEmpty;
import static java.lang.Thread.currentThread;
import static javafx.application.Platform.isFxApplicationThread;
import static javafx.application.Platform.runLater;
import static javafx.scene.control.Alert.AlertType.ERROR;

/**
 * Utility to construct and show one of the most commonly used alerts: they're either plainly errors or contain messages.
 *
 * <p>
 * If an exception is specified, it is shown in an expandable error dialog, together with message translations looked up by error label.
 */
public class AlertBuilder {

    public static final String ERROR_TITLE = "error.title";

    private final Alert.AlertType alertType;
    private final ResourceBundle i18nBundle;
    private final Window primaryStage;
    private String titleText = "";
    private String headerText = "";
    private String messageText = "";
    private String helpLinkText = null;
    private String helpLinkUrl = null;
    private Throwable exception;
    private Consumer<Optional<ButtonType>> onChoice;

    /**
     * The begin of most alert creations: a build preset for Alert error type. Only the details (exception and/or message) have to be set.
     *
     * @param i18n     the message translations
     * @param primaryStage the parent
     * @return the builder with an Error alert type preset
     */
    public static AlertBuilder errorAlert(Window primaryStage, ResourceBundle i18n) {
        // A null header key leaves the header empty, so a later exception(error, key) call can
        // still fill it from "<label>.header".
        return new AlertBuilder(primaryStage, i18n, ERROR).titles(ERROR_TITLE, null);
    }

    /**
     * The begin of most common alert creations: a build preset for Alert error type with details and a prepared title and header.
     *
     * @param i18n       the message translations
     * @param primaryStage the parent
     * @param headerKey  the key to look up the header message in the translations
     * @param exception  the exception to include in the alert content
     * @return the builder with an Error alert type preset
     */
    public static AlertBuilder errorAlert(Window primaryStage, ResourceBundle i18n, String headerKey, Throwable exception) {
        return new AlertBuilder(primaryStage, i18n, ERROR).titles(ERROR_TITLE, headerKey).exception(exception);
    }

    public AlertBuilder(Window primaryStage, ResourceBundle i18n, Alert.AlertType alertType) {
        this.primaryStage = primaryStage;
        this.i18nBundle = i18n;
        this.alertType = alertType;
    }

    /**
     * Sets the title dialog and dialog header locale string keys. These strings will be looked up and set; a {@code null} key results in an
     * empty text.
     *
     * @param titleKey  the key of the locale string to look up
     * @param headerKey the key of the locale header string
     * @return the modified builder
     */
    public AlertBuilder titles(String titleKey, String headerKey) {
        // Unlike message(), a missing title or header key is not caught here, and getString throws
        // MissingResourceException.
        titleText = titleKey != null ? i18nBundle.getString(titleKey) : "";
        headerText = headerKey != null ? i18nBundle.getString(headerKey) : "";
        return this;
    }

    /**
     * Sets the message text. If applicable, also interpolations string placeholders ({@code %s}, {@code %d}, etc.) can be used and substituted
     * by their appropriate arguments. The message string is looked up in the locale bundle; if that fails, the key itself is used.
     *
     * @param messageKey a user-presentable error message or key of that message in the locale bundle
     * @param args       the arguments supplied in the substitution
     * @return the modified builder
     * @see String#format(String, Object...)
     */
    public AlertBuilder message(String messageKey, String... args) {
        try {
            // Any failure falls back to the key as literal text, whether the key is missing or the
            // format and arguments do not match. For example, message("Disk full") shows "Disk
            // full" when no such key exists.
            messageText = String.format(i18nBundle.getString(messageKey), (Object[]) args);
        } catch (Exception e) {
            messageText = messageKey;
        }
        return this;
    }

    /**
     * Sets the exception to include in the dialog.
     *
     * @param error the exception to describe and include in the dialog
     * @return the modified builder
     * @see #exception(Throwable, String, String...)
     */
    public AlertBuilder exception(Throwable error) {
        exception = error;
        return this;
    }

    /**
     * Sets the exception to include in the dialog and fills in the texts not yet set from the translations.
     *
     * <p>
     * For the string lookup, the error label from {@link I18NUtil#errorLabelOf(Throwable, String)} is used as message key and as prefix.
     * The label is extended:
     * <ul>
     * <li>header messages with the suffix {@code .header}</li>
     * <li>help link text with the suffix {@code .helpLink.text}</li>
     * <li>help link URL with the suffix {@code .helpLink.url}</li>
     * </ul>
     *
     * @param error       the exception to describe and include in the dialog
     * @param defaultKey  the label to fall back to, when no resolver provides a label for the exception
     * @param messageArgs optional arguments to format the message string consequently
     * @return the modified builder
     */
    public AlertBuilder exception(Throwable error, String defaultKey, String... messageArgs) {
        exception(error);
        String errorLabel = I18NUtil.errorLabelOf(error, defaultKey);
        // Only empty fields are filled. Texts set before this call win, so message() or titles()
        // must come before exception(...) to take effect.
        if (isNullOrEmpty(messageText)) {
            message(errorLabel, messageArgs);
        }
        if (isNullOrEmpty(headerText)) {
            // A missing key keeps the current value, either "" or null, instead of throwing.
            headerText = text(errorLabel, ".header").orElse(headerText);
        }
        if (isNullOrEmpty(helpLinkText)) {
            helpLinkText = text(errorLabel, ".helpLink.text").orElse(helpLinkText);
        }
        if (isNullOrEmpty(helpLinkUrl)) {
            helpLinkUrl = text(errorLabel, ".helpLink.url").orElse(helpLinkUrl);
        }
        return this;
    }

    /**
     * Builds keys such as "error.registration_failed.header". A missing key yields empty rather
     * than an exception.
     */
    private Optional<String> text(String errorLabel, String suffix) {
        try {
            return Optional.of(i18nBundle.getString(errorLabel + (suffix != null ? suffix : "")));
        } catch (MissingResourceException e) {
            return Optional.empty();
        }
    }

    /**
     * Adds a handler for the option the user chooses in the alert. The handler receives the optional chosen option from the alert.
     *
     * @param choiceChain the handler, which receives the clicked option, when there is one.
     * @return the modified builder
     */
    public AlertBuilder onChoice(Consumer<Optional<ButtonType>> choiceChain) {
        onChoice = choiceChain;
        return this;
    }

    /**
     * Builds and shows the content of this alert in a dialog, not waiting for the outcome. Post-processing on the choice should be placed
     * into the callback function of {@link #onChoice}, which has to be set before showing this dialog.
     */
    public void show() {
        show(false);
    }

    /**
     * Builds and shows the content of this alert in a dialog. It may or may not wait for the dialog to close. Post-processing on the choice
     * should be placed into the callback function of {@link #onChoice}, which has to be set before showing the dialog.
     *
     * @param wait {@code true} waits for the reply of the alert before continuing execution (ignored on the FX application thread),
     *             {@code false} shows the alert and continues execution while the alert is shown
     */
    public void show(boolean wait) {
        // The semaphore starts at zero, so acquire blocks until the posted task releases it after
        // the dialog closed and onChoice ran.
        final var semaphore = new Semaphore(0);
        runLater(() -> {
            Optional<ButtonType> choice;

            // pick the appropriate alert.
            if (exception != null) {
                // With an exception set, the expandable dialog is used and alertType does not
                // apply.
                choice = ErrorMessageHelper.showExpandableErrorDialog(primaryStage, titleText, headerText, messageText, helpLinkText, helpLinkUrl,
                        exception);
            } else {
                Alert alert = new Alert(alertType);
                alert.initOwner(primaryStage);
                alert.initModality(Modality.APPLICATION_MODAL);
                alert.setTitle(titleText);
                alert.setHeaderText(headerText);
                alert.setContentText(messageText);
                choice = alert.showAndWait();
            }

            // onChoice is read when the posted task runs, not when show() is called.
            if (onChoice != null) {
                onChoice.accept(choice);
            }
            semaphore.release();
        });
        // On the FX thread, waiting would deadlock, because the posted task cannot run while that
        // thread blocks in acquire. So wait is ignored there.
        if (wait && !isFxApplicationThread()) {
            try {
                semaphore.acquire();
            } catch (InterruptedException e) {
                // Restores the interrupt flag. show() then returns before the dialog has closed.
                currentThread().interrupt();
            }
        }
    }

}
