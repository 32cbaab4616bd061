package alpha.combine.activity

import androidx.activity.ComponentActivity
import app.function.NullaryFunction
import viewmodel.CreationExtras

private class CreationExtrasGetter(
    private val extrasProducer: NullaryFunction<CreationExtras>?,
    private val activity: ComponentActivity,
) : NullaryFunction<CreationExtras> {

    /**
     * With no producer, or when it returns null, the activity's default creation extras are used.
     */
    override fun invoke(): CreationExtras {
        val get = extrasProducer
        if (get != null) {
            val invoke = get.invoke()
            if (invoke != null) {
                return invoke
            }
        }
        val invoke = activity.defaultViewModelCreationExtras
        return invoke
    }
}
