/*
 * Drives the whole desktop program under JavaFX. The application is started once against a
 * temporary home with a configured identity. Tests then feed it ctsdk URIs through the CTSdk
 * service, through the pipe, or through messageReceived. Results are checked by searching the
 * scene's nodes for labelled controls, buttons and dialog panes, and the session text is in German
 * ("angemeldet", "abgemeldet"). One app and one ServiceLocator are shared by all tests, and each
 * test uses its own userId so that their profiles and rows stay apart.
 */
package ch.hin.hinac2.windows;

import ch.hin.hinac2.ServiceLocator;
import ch.hin.hinac2.backend.CTSdkService;
import ch.hin.hinac2.identity.Credentials;
import ch.hin.hinac2.identity.IdentityManagerImpl;
import ch.hin.hinac2.protocol.CTSdkUrlParameters;

import com.sun.javafx.application.ParametersImpl;

import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.List;
import java.util.Optional;
import java.util.concurrent.atomic.AtomicBoolean;

import javafx.application.Platform;
import javafx.scene.Node;
import javafx.scene.control.Button;
import javafx.scene.control.DialogPane;
import javafx.scene.control.Label;
import javafx.scene.control.Labeled;
import javafx.scene.control.PasswordField;
import javafx.scene.control.TextInputControl;
import javafx.stage.Stage;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import static ch.hin.hinac2.FxTestSupport.CONFIG_WITH_IDENTITY;
import static ch.hin.hinac2.FxTestSupport.closeDialogShowing;
import static ch.hin.hinac2.FxTestSupport.nodes;
import static ch.hin.hinac2.FxTestSupport.onFx;
import static ch.hin.hinac2.FxTestSupport.useHome;
import static ch.hin.hinac2.FxTestSupport.waitUntil;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * The program as it starts: {@code beforeStart}, {@code start}, its main window, its pipe and the
 * screens a URI opens, in German.
 */
class AccessClientTest {

    /**
     * Shared by every test; created and started once in start, stopped once in stop.
     */
    private static AccessClient app;

    @BeforeAll
    static void start(@TempDir Path home) throws Exception {
        // Prepares the temporary home with CONFIG_WITH_IDENTITY before the application is built,
        // initialised and started.
        useHome(home, CONFIG_WITH_IDENTITY);
        app = new AccessClient();
        // The test calls init and start itself instead of Application.launch, so it registers an
        // empty parameter list the way the JavaFX launcher would; getParameters() then gives an
        // empty list rather than null.
        ParametersImpl.registerParameters(app, new ParametersImpl(List.of()));
        // init runs on the test thread and start on the FX thread, in the same order the JavaFX
        // launcher uses.
        app.init();
        onFx(() -> {
            app.start(new Stage());
            return null;
        });
    }

    @AfterAll
    static void stop() {
        onFx(() -> {
            app.stop();
            return null;
        });
    }

    /**
     * Only userId and registrationUsername vary. For example, uri("pipe1", "user-pipe1") ends in
     * "userId=pipe1&registrationUsername=user-pipe1". Values are not URL-encoded, so they must
     * hold no reserved characters.
     */
    private static String uri(String userId, String registrationUsername) {
        return "hinac2://ctsdk?environment=PROD&cdata=c&challenge=ch&userId=" + userId
                + "&registrationUsername=" + registrationUsername;
    }

    /**
     * Must run on the FX thread.
     */
    private static Optional<Labeled> labeled(String text) {
        // Takes the first Labeled among all nodes whose text equals the given text exactly, or an
        // empty Optional when none matches.
        return nodes("*").filter(Labeled.class::isInstance).map(Labeled.class::cast)
                .filter(node -> text.equals(node.getText())).findFirst();
    }

    private static boolean shows(String text) {
        // Wraps the lookup in onFx so that it can be polled from the test thread inside waitUntil.
        return onFx(() -> labeled(text).isPresent());
    }

    /**
     * The cell of the main window's row for the profile with this username.
     */
    private static Node cell(String username, int index) {
        // Must run on the FX thread. The code relies on the row's layout: the tests use index 2
        // for the session label and index 5 for the button that removes the profile, so reordering
        // the row's children breaks them.
        return labeled(username).orElseThrow().getParent().getChildrenUnmodifiable().get(index);
    }

    private static String sessionText(String username) {
        // Gives an empty string both while the row is absent and when cell 2 is not a Label, so
        // waitUntil keeps polling instead of throwing.
        return onFx(() -> labeled(username).isPresent() && cell(username, 2) instanceof Label session ? session.getText() : "");
    }

    /**
     * Also checks that the screen changes its PIN field on the FX thread alone.
     */
    private static void typePinInRegistrationScreen(String pin) throws InterruptedException {
        // Waits until the registration screen is shown before touching its fields.
        waitUntil(() -> onFx(() -> nodes("#pinRegisterButton").findAny().isPresent()));
        AtomicBoolean offFxThread = new AtomicBoolean();
        onFx(() -> {
            TextInputControl pinField = (TextInputControl) nodes("#pinField").findFirst().orElseThrow();
            // Turns true the first time the text changes off the FX thread and then stays true,
            // because compareAndSet only ever moves it away from false.
            pinField.textProperty().addListener((observable, oldValue, newValue) ->
                    offFxThread.compareAndSet(false, !Platform.isFxApplicationThread()));
            // PIN and confirmation get the same value, so the register button can act when it is
            // fired.
            pinField.setText(pin);
            ((TextInputControl) nodes("#pinConfirmationField").findFirst().orElseThrow()).setText(pin);
            ((Button) nodes("#pinRegisterButton").findFirst().orElseThrow()).fire();
            return null;
        });
        // The button disappearing shows that the screen has been left; the flag is checked only
        // afterwards, so changes the screen makes after the click are covered too.
        waitUntil(() -> onFx(() -> nodes("#pinRegisterButton").findAny().isEmpty()));
        assertFalse(offFxThread.get());
    }

    private static void typePinInLoginDialog(String pin) throws InterruptedException {
        waitUntil(() -> onFx(() -> loginDialog().isPresent()));
        onFx(() -> {
            // Must run on the FX thread. The dialog's content is the PIN field, and its first
            // button type is fired to submit.
            DialogPane dialog = loginDialog().orElseThrow();
            ((PasswordField) dialog.getContent()).setText(pin);
            ((Button) dialog.lookupButton(dialog.getButtonTypes().getFirst())).fire();
            return null;
        });
    }

    /**
     * Must run on the FX thread. It picks the first dialog pane whose content is a PasswordField,
     * which tells the login dialog apart from dialogs with other content.
     */
    private static Optional<DialogPane> loginDialog() {
        return nodes(".dialog-pane").map(DialogPane.class::cast)
                .filter(pane -> pane.getContent() instanceof PasswordField)
                .findFirst();
    }

    @Test
    void mainWindowListsAProfileUntilItIsRemoved() throws Exception {
        CTSdkService service = ServiceLocator.instance().getCTSdkService();
        // Registers straight through the service, bypassing both the pipe and the registration
        // screen; the main window must then show the new profile.
        service.register(CTSdkUrlParameters.fromUri(URI.create(uri("main1", "user-main1"))), "123456".toCharArray(), "me");
        waitUntil(() -> shows("user-main1"));
        onFx(() -> {
            ((Button) cell("user-main1", 5)).fire();
            return null;
        });
        waitUntil(() -> !shows("user-main1"));
    }

    @Test
    void uriOverThePipeRegistersThenLogsInWithTheRightPin() throws Exception {
        // A URI without userId and registrationUsername is rejected by fromUri.
        assertThrows(IllegalArgumentException.class,
                () -> CTSdkUrlParameters.fromUri(URI.create("hinac2://ctsdk?environment=PROD&cdata=c&challenge=ch")));

        // send returning true shows that the running app's pipe is accepting messages.
        assertTrue(Pipe.send(uri("pipe1", "user-pipe1").getBytes(StandardCharsets.UTF_8)));
        typePinInRegistrationScreen("123456");
        // After registration the row shows "abgemeldet", meaning registration alone opens no
        // session.
        waitUntil(() -> sessionText("user-pipe1").equals("abgemeldet"));

        // The same URI for an already registered user now opens the PIN login dialog instead of
        // the registration screen.
        Pipe.send(uri("pipe1", "user-pipe1").getBytes(StandardCharsets.UTF_8));
        typePinInLoginDialog("000000");
        // A wrong PIN leads to a dialog with "Der PIN ist falsch.", which is closed before the
        // next attempt.
        closeDialogShowing("Der PIN ist falsch.");

        Pipe.send(uri("pipe1", "user-pipe1").getBytes(StandardCharsets.UTF_8));
        typePinInLoginDialog("123456");
        waitUntil(() -> sessionText("user-pipe1").equals("angemeldet"));
    }

    @Test
    void migrationUriMigratesTheLegacyIdentity() throws Exception {
        // Installs a locator that keeps the running configuration and CTSdk service, but whose
        // identity manager finds a legacy key pair for any hinId; every other collaborator is
        // null. It stays installed for the rest of the run.
        ServiceLocator locator = ServiceLocator.instance();
        // The legacy keys come from the test, as the Windows credential storage would hand them.
        ServiceLocator.setInstance(new ServiceLocator(locator.getConfiguration(), null, null,
                new IdentityManagerImpl(locator.getConfiguration(), null, null, null, null,
                        hinId -> Optional.of(new Credentials("pub", "priv"))),
                null, null, null, null, null, null, null, null, locator.getCTSdkService()));

        // The extra hinId parameter turns the URI into a migration request.
        app.messageReceived((uri("mig1", "legacy1") + "&hinId=legacy1").getBytes(StandardCharsets.UTF_8));
        typePinInRegistrationScreen("654321");
        // Unlike plain registration, migration leaves the profile signed in at once.
        waitUntil(() -> sessionText("legacy1").equals("angemeldet"));
    }
}
