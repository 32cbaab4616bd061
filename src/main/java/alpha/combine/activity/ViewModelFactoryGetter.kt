/*
 * Returns the activity's default ViewModelProvider.Factory on each call, wrapped to fit the
 * NullaryFunction interface.
 */
package alpha.combine.activity

import androidx.activity.ComponentActivity
import androidx.lifecycle.ViewModelProvider
import app.function.NullaryFunction

private class ViewModelFactoryGetter(
    private val activity: ComponentActivity,
) : NullaryFunction {

    override fun invoke(): ViewModelProvider.Factory {
        return activity.defaultViewModelProviderFactory
    }
}
