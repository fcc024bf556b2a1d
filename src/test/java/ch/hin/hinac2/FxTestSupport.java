/*
 * Gives UI and service tests a home directory with a written config.json, a running JavaFX
 * toolkit, and the services wired into the global ServiceLocator. onFx runs a step on the FX
 * thread and blocks the caller for its result. waitUntil polls a condition for up to 10 s. nodes,
 * dialogShowing and closeDialogShowing build on those two to find a showing dialog by its text and
 * close it with OK. useHome must run before any configuration is created, because the
 * configuration is read from that home.
 */
package ch.hin.hinac2;

import ch.hin.hinac2.backend.CTSdkServiceImpl;
import ch.hin.hinac2.backend.CTSdkUIHandler;
import ch.hin.hinac2.config.Configuration;
import ch.hin.hinac2.config.JSONConfiguration;
import ch.hin.hinac2.identity.Credentials;
import ch.hin.hinac2.identity.IdentityManagerImpl;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Optional;
import java.util.concurrent.Callable;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;
import java.util.stream.Stream;

import javafx.application.Platform;
import javafx.scene.Node;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonType;
import javafx.scene.control.DialogPane;
import javafx.scene.control.Labeled;
import javafx.stage.Window;

import static org.junit.jupiter.api.Assertions.fail;

/**
 * Runs steps on the FX toolkit and wires the services as {@code AccessClient.beforeStart} does, in a
 * home of the test's own.
 */
public final class FxTestSupport {

    /**
     * A config with one legacy identity, "legacy1" in PROD.
     */
    public static final String CONFIG_WITH_IDENTITY = "{\"identities\":[{\"hinId\":\"legacy1\",\"environment\":\"PROD\"}]}";

    private FxTestSupport() {
    }

    public static void useHome(Path home, String configJson) throws Exception {
        // This is a JVM-wide property, so each later read of user.home in this test run sees the
        // directory that was set last.
        System.setProperty("user.home", home.toString());
        Files.createDirectories(home.resolve(".hinac2"));
        Files.writeString(home.resolve(".hinac2/config.json"), configJson);
        try {
            // Platform.startup throws IllegalStateException once the toolkit runs, so only the
            // first test class in the JVM really starts it.
            Platform.startup(() -> { });
        } catch (IllegalStateException alreadyStarted) {
            // started by an earlier test class
        }
        // Without this the toolkit would exit when the last window closes, and later onFx steps
        // would never run.
        Platform.setImplicitExit(false);
    }

    /**
     * The legacy identities' keys come from the test, as the credential storage would hand them.
     */
    public static CTSdkServiceImpl wireServices(Path home, CTSdkUIHandler uiHandler) throws Exception {
        useHome(home, CONFIG_WITH_IDENTITY);
        Configuration configuration = new JSONConfiguration();
        CTSdkServiceImpl service = new CTSdkServiceImpl(configuration, uiHandler);
        // Each hinId gets made-up keys; for example "legacy1" yields public key "pub-legacy1" and
        // private key "priv-legacy1".
        IdentityManagerImpl identityManager = new IdentityManagerImpl(configuration, null, null, null, null,
                hinId -> Optional.of(new Credentials("pub-" + hinId, "priv-" + hinId)));
        // Installs a process-wide locator, so each call replaces the services that earlier tests
        // installed.
        ServiceLocator.setInstance(new ServiceLocator(configuration, null, null, identityManager, null, null, null, null,
                null, null, null, null, service));
        return service;
    }

    /**
     * Must be called off the FX thread: from the FX thread, the queued step would wait behind the
     * blocked caller until the 10 s timeout.
     */
    public static <T> T onFx(Callable<T> step) {
        CompletableFuture<T> result = new CompletableFuture<>();
        Platform.runLater(() -> {
            try {
                result.complete(step.call());
            } catch (Throwable t) {
                result.completeExceptionally(t);
            }
        });
        try {
            return result.get(10, TimeUnit.SECONDS);
        } catch (Exception e) {
            // A timeout, an interruption or the step's own exception (wrapped in
            // ExecutionException) all surface as one unchecked exception.
            throw new IllegalStateException(e);
        }
    }

    public static void waitUntil(BooleanSupplier condition) throws InterruptedException {
        // The condition is checked before each 50 ms sleep, so a condition that already holds
        // returns at once and the test fails only after the deadline has passed.
        long end = System.currentTimeMillis() + 10_000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                fail("condition not met in 10 s");
            }
            Thread.sleep(50);
        }
    }

    /**
     * The nodes of every showing window; must run on the FX thread.
     */
    public static Stream<Node> nodes(String selector) {
        // lookupAll matches CSS selectors across the whole scene graph of each window, including
        // nested dialog content.
        return Window.getWindows().stream()
                .filter(Window::isShowing)
                .flatMap(window -> window.getScene().getRoot().lookupAll(selector).stream());
    }

    /**
     * Waits for the dialog that shows this text, then closes it with OK.
     */
    public static void closeDialogShowing(String text) throws InterruptedException {
        // Each poll reads the scene graph through onFx, because nodes must run on the FX thread.
        waitUntil(() -> onFx(() -> dialogShowing(text).isPresent()));
        onFx(() -> {
            ((Button) dialogShowing(text).orElseThrow().lookupButton(ButtonType.OK)).fire();
            return null;
        });
    }

    private static Optional<DialogPane> dialogShowing(String text) {
        // A pane matches only when one of its Labeled nodes has exactly this text; the first such
        // pane wins.
        return nodes(".dialog-pane").map(DialogPane.class::cast)
                .filter(pane -> pane.lookupAll("*").stream()
                        .anyMatch(node -> node instanceof Labeled labeled && text.equals(labeled.getText())))
                .findFirst();
    }
}
