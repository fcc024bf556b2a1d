/*
 * Shows a French error dialog for a TPM exception and checks the translated message, the stack
 * trace in the expandable details, and the help-link text, then closes the dialog.
 */
package ch.hin.hinac2.ui;

import ch.hin.hinac2.backend.CTSdkServiceImpl;
import ch.hin.hinac2.utils.I18NUtil;

import io.cloudtrust.sdk.asymmetric.api.exception.TpmNotAvailableException;

import java.nio.file.Path;

import javafx.scene.control.DialogPane;
import javafx.scene.control.Label;
import javafx.scene.control.TextArea;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import static ch.hin.hinac2.FxTestSupport.closeDialogShowing;
import static ch.hin.hinac2.FxTestSupport.nodes;
import static ch.hin.hinac2.FxTestSupport.onFx;
import static ch.hin.hinac2.FxTestSupport.useHome;
import static ch.hin.hinac2.FxTestSupport.waitUntil;
import static org.junit.jupiter.api.Assertions.assertTrue;

class AlertBuilderTest {

    @Test
    void exceptionDialogShowsLabelledTextHelpLinkAndStackTrace(@TempDir Path home) throws Exception {
        useHome(home, "{}");
        // Initialises CTSdkServiceImpl's static state before the dialog is built; the same step
        // comes before the SDK exception label lookups in I18NUtilTest.
        Class.forName(CTSdkServiceImpl.class.getName());
        AlertBuilder.errorAlert(null, I18NUtil.loadStrings("fr"))
                .exception(new TpmNotAvailableException("no tpm here"), "error.startup_error")
                .show();

        // The French text that the TPM exception must resolve to.
        String message = "Cet ordinateur n'a pas de stockage de clés sécurisé (TPM).";
        waitUntil(() -> onFx(() -> nodes(".label").anyMatch(label -> message.equals(((Label) label).getText()))));
        // The expandable content is expected to be a TextArea that holds the exception's stack
        // trace, including its message.
        String details = onFx(() -> ((TextArea) nodes(".dialog-pane").map(DialogPane.class::cast).findFirst().orElseThrow()
                .getExpandableContent()).getText());
        assertTrue(details.contains("TpmNotAvailableException: no tpm here"), details);
        closeDialogShowing("Comment activer le TPM");
    }
}
