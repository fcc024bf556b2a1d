/*
 * Builds error alerts. showErrorDialog and showExceptionDialog load the strings and, for
 * exceptions, the stack-trace text on the calling thread, then build and show the alert inside
 * Platform.runLater. showExpandableErrorDialog builds its alert on the current thread and waits
 * for it to close. The static hostServices, set by AccessClientApp.start, is what opens help
 * links.
 */
package ch.hin.hinac2.utils;

import ch.hin.hinac2.ServiceLocator;
import ch.hin.hinac2.ui.AlertBuilder;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.List;
import java.util.Optional;
import java.util.ResourceBundle;
import java.util.stream.Collectors;

import javafx.application.HostServices;
import javafx.application.Platform;
import javafx.event.ActionEvent;
import javafx.scene.control.Alert;
import javafx.scene.control.ButtonBar;
import javafx.scene.control.ButtonType;
import javafx.scene.control.Hyperlink;
import javafx.scene.control.Label;
import javafx.scene.control.TextArea;
import javafx.scene.input.Clipboard;
import javafx.scene.input.ClipboardContent;
import javafx.scene.layout.VBox;
import javafx.stage.Modality;
import javafx.stage.Window;

import static ch.hin.hinac2.utils.StringUtils.isNullOrEmpty;

/**
 * Error dialogs. The two that take no owner may be called from any thread and use the configured
 * language.
 */
public class ErrorMessageHelper {

    /**
     * Null until setHostServices runs; clicking a help link needs it to be set.
     */
    private static HostServices hostServices;

    private ErrorMessageHelper() {
    }

    /**
     * Lets help links open in the browser.
     */
    public static void setHostServices(HostServices services) {
        hostServices = services;
    }

    public static void showErrorDialog(String message) {
        // The strings are read before runLater, so the title uses the language configured at call
        // time.
        ResourceBundle strings = strings();
        Platform.runLater(() -> errorAlert(strings, message).show());
    }

    /**
     * Shows the message with the exceptions' stack traces to expand, and a button that copies them.
     */
    public static void showExceptionDialog(String message, List<? extends Throwable> exceptions, String copyKey) {
        ResourceBundle strings = strings();
        // Each exception's trace, causes included, is rendered on the calling thread and joined
        // with newlines; an empty list gives an empty text.
        String details = exceptions.stream().map(ErrorMessageHelper::stackTrace).collect(Collectors.joining("\n"));
        Platform.runLater(() -> {
            Alert alert = errorAlert(strings, message);
            // ButtonData.LEFT places the copy button on the left of the button bar.
            ButtonType copy = new ButtonType(strings.getString(copyKey), ButtonBar.ButtonData.LEFT);
            alert.getButtonTypes().add(copy);
            // Copying leaves the dialog open.
            alert.getDialogPane().lookupButton(copy).addEventFilter(ActionEvent.ACTION, event -> {
                ClipboardContent content = new ClipboardContent();
                content.putString(details);
                Clipboard.getSystemClipboard().setContent(content);
                // Consuming the event keeps it from reaching the button's own handler, which would
                // otherwise close the dialog.
                event.consume();
            });
            // The traces stay hidden until the person expands the details section.
            alert.getDialogPane().setExpandableContent(detailsArea(details));
            alert.show();
        });
    }

    /**
     * Must run on the FX thread; waits for the dialog to close. The help link shows when both its
     * text and URL are set.
     */
    public static Optional<ButtonType> showExpandableErrorDialog(Window owner, String title, String header, String message,
                                                                 String helpLinkText, String helpLinkUrl, Throwable exception) {
        Alert alert = new Alert(Alert.AlertType.ERROR);
        alert.initOwner(owner);
        // APPLICATION_MODAL blocks every window of the application, not just the owner.
        alert.initModality(Modality.APPLICATION_MODAL);
        alert.setTitle(title);
        alert.setHeaderText(header);
        Label messageLabel = new Label(message);
        messageLabel.setWrapText(true);
        VBox content = new VBox(8, messageLabel);
        // The link appears only when both its text and its URL are non-empty.
        if (!isNullOrEmpty(helpLinkText) && !isNullOrEmpty(helpLinkUrl)) {
            Hyperlink helpLink = new Hyperlink(helpLinkText);
            helpLink.setOnAction(event -> hostServices.showDocument(helpLinkUrl));
            content.getChildren().add(helpLink);
        }
        alert.getDialogPane().setContent(content);
        // The exception must not be null, because stackTrace calls printStackTrace on it.
        alert.getDialogPane().setExpandableContent(detailsArea(stackTrace(exception)));
        // Waits for the alert to close and returns the button that closed it.
        return alert.showAndWait();
    }

    private static ResourceBundle strings() {
        return I18NUtil.loadStrings(ServiceLocator.instance().getConfiguration().getConfig());
    }

    private static Alert errorAlert(ResourceBundle strings, String message) {
        Alert alert = new Alert(Alert.AlertType.ERROR, message);
        // The title comes from the shared error-title key, so the three dialogs match.
        alert.setTitle(strings.getString(AlertBuilder.ERROR_TITLE));
        return alert;
    }

    private static TextArea detailsArea(String details) {
        TextArea area = new TextArea(details);
        area.setEditable(false);
        return area;
    }

    private static String stackTrace(Throwable exception) {
        StringWriter writer = new StringWriter();
        // printStackTrace writes the whole trace, including the cause chain, into the in-memory
        // writer.
        exception.printStackTrace(new PrintWriter(writer));
        return writer.toString();
    }
}
