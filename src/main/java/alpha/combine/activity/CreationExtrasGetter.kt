/*
 * Supplies the CreationExtras for building a view model, using the producer's result when there is
 * one.
 */
package alpha.combine.activity

import androidx.activity.ComponentActivity
import app.function.NullaryFunction
import androidx.lifecycle.viewmodel.CreationExtras

private class CreationExtrasGetter(
    private val extrasProducer: NullaryFunction?,
    private val activity: ComponentActivity,
) : NullaryFunction {

    override fun invoke(): CreationExtras {
        val producer = extrasProducer
        if (producer != null) {
            // A non-null result of another type makes this cast throw; a null result falls through
            // to the activity defaults.
            val extras = producer.invoke() as CreationExtras?
            if (extras != null) {
                return extras
            }
        }
        return activity.defaultViewModelCreationExtras
    }
}
