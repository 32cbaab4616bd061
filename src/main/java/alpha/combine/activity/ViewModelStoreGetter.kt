/*
 * Returns the activity's ViewModelStore on each call, wrapped to fit the NullaryFunction
 * interface.
 */
package alpha.combine.activity

import androidx.activity.ComponentActivity
import androidx.lifecycle.ViewModelStore
import app.function.NullaryFunction

private class ViewModelStoreGetter(
    private val activity: ComponentActivity,
) : NullaryFunction {

    override fun invoke(): ViewModelStore {
        return activity.viewModelStore
    }
}
