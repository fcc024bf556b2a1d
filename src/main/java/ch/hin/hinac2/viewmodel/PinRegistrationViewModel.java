/*
 * Backs a JavaFX form where a PIN is typed twice. Only pin, pinConfirmation and busy take input;
 * every other property is bound in the constructor and recomputes when those change, using
 * PinPolicy for the policy check and the strength rating. canRegister joins the policy result, the
 * confirmation result and the negated busy flag. The view binds its controls to the accessors, and
 * busy is set by whoever runs the registration.
 */
package ch.hin.hinac2.viewmodel;

import ch.hin.hinac2.utils.PinPolicy;

import javafx.beans.binding.Bindings;
import javafx.beans.binding.BooleanBinding;
import javafx.beans.property.BooleanProperty;
import javafx.beans.property.DoubleProperty;
import javafx.beans.property.SimpleBooleanProperty;
import javafx.beans.property.SimpleDoubleProperty;
import javafx.beans.property.SimpleStringProperty;
import javafx.beans.property.StringProperty;

public class PinRegistrationViewModel {

    private final BooleanProperty busy = new SimpleBooleanProperty(false);
    private final BooleanProperty pinConfirmationSatisfied;
    private final StringProperty pin = new SimpleStringProperty();
    private final StringProperty pinConfirmation;
    private final BooleanProperty pinPolicySatisfied;
    private final BooleanProperty canRegister;
    private final StringProperty pinStrengthClass;
    private final DoubleProperty pinStrength;


    public PinRegistrationViewModel() {
        // getValueSafe turns a null PIN into an empty string, so PinPolicy never receives null.
        BooleanBinding pinPolicyBinding = Bindings.createBooleanBinding(() -> PinPolicy.satisfiesPolicy(pin.getValueSafe()), pin);
        pinPolicySatisfied = new SimpleBooleanProperty(false);
        pinPolicySatisfied.bind(pinPolicyBinding);

        pinConfirmation = new SimpleStringProperty();
        pinConfirmationSatisfied = new SimpleBooleanProperty(false);
        // While the PIN fails the policy, confirmation counts as satisfied whatever the second
        // field holds; the two entries are compared only once the PIN passes. Null and empty
        // entries compare equal, since both become "".
        BooleanBinding confirmationBinding = pinPolicyBinding
                .not()
                .or(Bindings.createBooleanBinding(() -> pin.getValueSafe().equals(pinConfirmation.getValueSafe()), pin, pinConfirmation));
        pinConfirmationSatisfied.bind(confirmationBinding);

        canRegister = new SimpleBooleanProperty();
        // Any single false input blocks registration; for example, a valid, confirmed PIN with
        // busy set to true still gives false.
        canRegister.bind(pinPolicySatisfied.and(pinConfirmationSatisfied).and(busy.not()));

        pinStrengthClass = new SimpleStringProperty();
        // Exposes the enum constant's name of the strength rating, while the binding below takes a
        // numeric value from the same rating for a progress bar.
        pinStrengthClass.bind(Bindings.createStringBinding(() -> PinPolicy.getPinStrength(pin.getValueSafe()).name(), pin));

        pinStrength = new SimpleDoubleProperty(0.0);
        pinStrength.bind(Bindings.createDoubleBinding(() -> PinPolicy.getPinStrength(pin.getValueSafe()).progressBarValue, pin));

    }

    public StringProperty pinProperty() {
        return pin;
    }

    public StringProperty pinConfirmationProperty() {
        return pinConfirmation;
    }

    public BooleanProperty busyProperty() {
        return busy;
    }

    /**
     * This and the other derived properties are bound, so calling set on them throws; only pin,
     * pinConfirmation and busy accept values.
     */
    public BooleanProperty canRegisterProperty() {
        return canRegister;
    }

    public BooleanProperty pinPolicySatisfiedProperty() {
        return pinPolicySatisfied;
    }

    public BooleanProperty pinConfirmationSatisfiedProperty() {
        return pinConfirmationSatisfied;
    }

    public StringProperty pinStrengthClassProperty() {
        return pinStrengthClass;
    }

    public DoubleProperty pinStrengthProperty() {
        return pinStrength;
    }
}
