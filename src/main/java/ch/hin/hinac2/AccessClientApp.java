/*
 * Runs the client's main window. JavaFX calls init, which runs the subclass's beforeStart, before
 * start, and start depends on that order because it reads every service from the ServiceLocator
 * instance. start refuses to run with elevated privileges, loads MainWindow.fxml with this object
 * as controller, and binds the identities pane to the SDK service's migrated property. The rows
 * are built by showProfiles, both at start-up and after each onProfilesUpdated, which is moved
 * onto the FX thread. Session refreshes and the migration check run on virtual threads so the FX
 * thread stays free.
 */
package ch.hin.hinac2;

import ch.hin.hinac2.backend.CTSdkListener;
import ch.hin.hinac2.backend.CTSdkService;
import ch.hin.hinac2.backend.CTSdkUIHandler;
import ch.hin.hinac2.config.Configuration;
import ch.hin.hinac2.config.beans.Identity;
import ch.hin.hinac2.protocol.HINAuthHandler;
import ch.hin.hinac2.ui.AlertBuilder;
import ch.hin.hinac2.utils.ErrorMessageHelper;
import ch.hin.hinac2.utils.I18NUtil;

import io.cloudtrust.sdk.asymmetric.api.dto.AuthenticationProfile;
import io.cloudtrust.sdk.asymmetric.api.exception.AsymmetricSDKException;

import java.util.List;
import java.util.ResourceBundle;
import java.util.function.Consumer;

import javafx.animation.PauseTransition;
import javafx.application.Application;
import javafx.application.Platform;
import javafx.beans.binding.Bindings;
import javafx.fxml.FXML;
import javafx.fxml.FXMLLoader;
import javafx.geometry.Pos;
import javafx.scene.Node;
import javafx.scene.Scene;
import javafx.scene.control.Alert;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.layout.HBox;
import javafx.scene.layout.VBox;
import javafx.stage.Stage;
import javafx.util.Duration;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The JavaFX program. Its main window lists the SDK profiles and, while the environment is migrated,
 * the legacy identities that have no profile yet. Subclasses build the services in {@link #beforeStart()}.
 */
public abstract class AccessClientApp extends Application implements CTSdkUIHandler, CTSdkListener {

    private static final Logger LOGGER = LoggerFactory.getLogger(AccessClientApp.class);

    /**
     * Null until the end of start, where it is created once the window is showing.
     */
    protected HINAuthHandler hinAuthHandler;
    /**
     * Set in start; bringMainWindowToFrontAndExecuteOnFXThread and the error alerts use it as
     * owner.
     */
    private Stage mainWindow;
    /**
     * Loaded in start from the configured language; button and profileRow read their labels from
     * it.
     */
    private ResourceBundle strings;
    private CTSdkService ctSdkService;

    @FXML
    private VBox profilesBox;

    @FXML
    private VBox identitiesPane;

    @FXML
    private VBox identitiesBox;

    @Override
    public void init() throws Exception {
        // start reads ServiceLocator.instance(), so beforeStart must have set it by the time init
        // returns.
        beforeStart();
    }

    /**
     * Builds every service and hands them to {@link ServiceLocator}.
     */
    protected abstract void beforeStart() throws Exception;

    /**
     * start checks this before any window exists; a true result leads to an error alert and exit
     * code 1.
     */
    protected abstract boolean isRunningPrivileged();

    @Override
    public void start(Stage primaryStage) throws Exception {
        Configuration configuration = ServiceLocator.instance().getConfiguration();
        strings = I18NUtil.loadStrings(configuration.getConfig());
        // Checked before the main window is built, so nothing else is set up when the client
        // refuses to run.
        if (isRunningPrivileged()) {
            LOGGER.error("Refusing to run with elevated privileges");
            Alert alert = new Alert(Alert.AlertType.ERROR, strings.getString("error.privileged"));
            alert.setTitle(strings.getString(AlertBuilder.ERROR_TITLE));
            alert.showAndWait();
            System.exit(1);
        }
        // Gives ErrorMessageHelper the host services it needs to open help links in the browser.
        ErrorMessageHelper.setHostServices(getHostServices());
        mainWindow = primaryStage;
        FXMLLoader loader = new FXMLLoader(AccessClientApp.class.getResource("MainWindow.fxml"), strings);
        loader.setController(this);
        primaryStage.setScene(new Scene(loader.load()));
        primaryStage.setTitle(String.format(strings.getString("main.title"), Version.getDisplayVersion()));

        ctSdkService = ServiceLocator.instance().getCTSdkService();
        // Binding both visibility and managed makes the pane hide and also free its layout space
        // whenever migrated is false.
        identitiesPane.visibleProperty().bind(ctSdkService.migratedProperty());
        identitiesPane.managedProperty().bind(ctSdkService.migratedProperty());
        // Resizes the window to fit after the identities pane appears or disappears.
        ctSdkService.migratedProperty().addListener((observable, oldValue, migrated) -> primaryStage.sizeToScene());
        // The service holds its listeners weakly; this application keeps itself alive.
        ctSdkService.addListener(this);
        // Fires on every focus gain. The refresh runs on a virtual thread for the configured
        // environment, so the FX thread never waits on it.
        primaryStage.focusedProperty().addListener((observable, oldValue, focused) -> {
            if (focused) {
                Thread.ofVirtual().start(() -> ctSdkService.refreshSessions(configuration.getConfig().getHINEnv()));
            }
        });
        // The rows are filled before show, so the first layout already includes them.
        showProfiles();
        primaryStage.show();

        hinAuthHandler = new HINAuthHandler(this);
        // The migration check runs in the background after the window is up.
        Thread.ofVirtual().start(ctSdkService::checkHinMigration);
    }

    /**
     * Shows and raises the main window, then runs the consumer with it on the FX thread once the
     * focus delay has passed.
     */
    public void bringMainWindowToFrontAndExecuteOnFXThread(Consumer<Stage> consumer) {
        // Posted with runLater so callers such as HINAuthHandler may call this from any thread.
        Platform.runLater(() -> {
            // De-iconifying first makes show and toFront also work on a minimized window.
            mainWindow.setIconified(false);
            mainWindow.show();
            mainWindow.toFront();
            // Some window managers give the focus only a moment after the window came up. The
            // consumer runs outside the animation, so it may wait for dialogs.
            PauseTransition delay = new PauseTransition(
                    Duration.millis(ctSdkService.getRequestFocusDelayMs()));
            delay.setOnFinished(event -> Platform.runLater(() -> {
                mainWindow.requestFocus();
                consumer.accept(mainWindow);
            }));
            delay.play();
        });
    }

    @Override
    public void handleCTSdkLink(AuthenticationProfile profile, String link) {
        LOGGER.info("Opening {} in the browser", link);
        getHostServices().showDocument(link);
    }

    @Override
    public void onProfilesUpdated() {
        // Listeners may be called off the FX thread, and showProfiles touches scene nodes, so the
        // rebuild is posted to the FX thread.
        Platform.runLater(this::showProfiles);
    }

    private void showProfiles() {
        List<AuthenticationProfile> profiles = ctSdkService.getProfiles();
        // setAll replaces every row, so a profile that was removed drops out on the next rebuild.
        profilesBox.getChildren().setAll(profiles.stream().map(this::profileRow).toList());
        // An identity is hidden once a profile matches both its username and its environment. For
        // example, identity "a"/"PROD" is hidden by profile "a"/"PROD", but "a"/"TEST" is still
        // listed.
        identitiesBox.getChildren().setAll(ServiceLocator.instance().getConfiguration().getConfig().getIdentities().stream()
                .filter(identity -> profiles.stream().noneMatch(profile -> profile.username().equals(identity.getHinId())
                        && profile.environment().equals(identity.getEnvironment())))
                .map(this::identityRow)
                .toList());
        mainWindow.sizeToScene();
    }

    private HBox profileRow(AuthenticationProfile profile) {
        Label session = new Label();
        // The binding switches the label between the open and closed text as the profile's session
        // state changes, without a rebuild.
        session.textProperty().bind(Bindings.when(ctSdkService.profileSessionExistsProperty(profile))
                .then(strings.getString("main.session.open"))
                .otherwise(strings.getString("main.session.closed")));
        // The handlers run on the FX thread. Logout reports only AsymmetricSDKException, and
        // remove reports any RuntimeException, through showError.
        return row(new Label(profile.username()), new Label(profile.environment()), session,
                button("main.login", () -> ctSdkService.promptLogin(profile)),
                button("main.logout", () -> {
                    try {
                        ctSdkService.logout(profile);
                    } catch (AsymmetricSDKException e) {
                        showError(e);
                    }
                }),
                button("main.remove", () -> {
                    try {
                        ctSdkService.removeProfile(profile);
                    } catch (RuntimeException e) {
                        showError(e);
                    }
                }));
    }

    private HBox identityRow(Identity identity) {
        return row(new Label(identity.getHinId()), new Label(identity.getEnvironment()),
                button("main.migrate", () -> ctSdkService.promptMigration(identity)));
    }

    /**
     * Logs the failure and shows an error alert owned by the main window.
     */
    private void showError(Exception e) {
        LOGGER.warn("Profile action failed", e);
        AlertBuilder.errorAlert(mainWindow, strings).exception(e, "error.profile_action_failed").show();
    }

    private Button button(String key, Runnable action) {
        Button button = new Button(strings.getString(key));
        button.setOnAction(event -> action.run());
        return button;
    }

    /**
     * Lays out the nodes in a row spaced 10 pixels apart, centered vertically and aligned to the
     * left.
     */
    private static HBox row(Node... nodes) {
        HBox row = new HBox(10, nodes);
        row.setAlignment(Pos.CENTER_LEFT);
        return row;
    }
}
