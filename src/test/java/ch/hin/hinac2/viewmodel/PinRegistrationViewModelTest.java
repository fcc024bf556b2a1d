/*
 * Checks the PIN registration view model's derived properties. Registration is allowed only when
 * the PIN meets the policy, the confirmation matches and nothing is busy. The strength score and
 * its class rise with the PIN's length and with the kinds of characters it mixes. Both tests drive
 * one view model through its PIN, confirmation and busy properties and read the results back.
 */
package ch.hin.hinac2.viewmodel;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

class PinRegistrationViewModelTest {

    /**
     * JUnit 5 creates a new test instance for each test method by default, so each test starts
     * from a fresh view model with empty fields.
     */
    private final PinRegistrationViewModel viewModel = new PinRegistrationViewModel();

    @Test
    void registersOnlyAConfirmedPinThatMeetsThePolicyWhileNotBusy() {
        viewModel.pinProperty().set("12345");
        // Five digits fail the policy, while six digits pass it just below.
        assertFalse(viewModel.pinPolicySatisfiedProperty().get());
        // An empty confirmation counts as satisfied while the PIN still fails the policy; once the
        // PIN passes, the same empty confirmation is no longer satisfied.
        assertTrue(viewModel.pinConfirmationSatisfiedProperty().get());
        assertFalse(viewModel.canRegisterProperty().get());

        viewModel.pinProperty().set("123456");
        assertTrue(viewModel.pinPolicySatisfiedProperty().get());
        assertFalse(viewModel.pinConfirmationSatisfiedProperty().get());

        viewModel.pinConfirmationProperty().set("123456");
        assertTrue(viewModel.canRegisterProperty().get());
        // Busy alone withdraws canRegister, even though the PIN passes the policy and its
        // confirmation matches.
        viewModel.busyProperty().set(true);
        assertFalse(viewModel.canRegisterProperty().get());
    }

    @Test
    void strengthGrowsWithLengthAndKindsOfCharacters() {
        // The untouched, empty PIN starts out VERY_WEAK.
        assertEquals("VERY_WEAK", viewModel.pinStrengthClassProperty().get());
        viewModel.pinProperty().set("123456");
        assertEquals("WEAK", viewModel.pinStrengthClassProperty().get());
        // Exact double comparison: six digits must give exactly 0.4.
        assertEquals(0.4, viewModel.pinStrengthProperty().get());
        viewModel.pinProperty().set("12345678");
        assertEquals("MEDIUM", viewModel.pinStrengthClassProperty().get());
        // Eight characters that mix upper case, lower case, a digit and a symbol reach the top
        // class and the maximum score of 1.0.
        viewModel.pinProperty().set("Ab1!efgh");
        assertEquals("VERY_STRONG", viewModel.pinStrengthClassProperty().get());
        assertEquals(1.0, viewModel.pinStrengthProperty().get());
    }
}
