/*
 * Wraps the AndroidX Activity Result API so subclasses launch with launchForResult and receive
 * results in onActivityResultSupport along with the request code they passed. Each instance keeps
 * a random id that survives recreation through saved state; a restored instance puts itself in the
 * static pendingActivities map under that id, and getTargetActivity sends launches and results to
 * whichever instance is registered there, or else to this one. If the launcher throws
 * IllegalStateException, the older startActivityForResult path is used and a saved flag tells
 * onActivityResult to forward the result.
 */
package app.ads

import android.content.Intent
import android.os.Bundle
import android.util.Log
import androidx.activity.result.ActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AppCompatActivity
import java.util.HashMap
import java.util.Random

abstract class ResultSupportActivity : AppCompatActivity() {

    private val resultLauncher = registerForActivityResult(ActivityResultContracts.StartActivityForResult ()) {
        result: ActivityResult -> dispatchResult(this, result)
    }
    private lateinit var uniqueId: String
    /**
     * Holds one request code at a time, so a second launchForResult before the first result
     * arrives overwrites the code the first result reports.
     */
    private var requestCode : Int = 0

    private fun getTargetActivity () : ResultSupportActivity {
        return pendingActivities[uniqueId] ?: this
    }

    /**
     * ActivityResult carries no request code, so the one stored by launchForResult is attached
     * here.
     */
    private fun dispatchResult(activity: ResultSupportActivity, result: ActivityResult) {
        activity.getTargetActivity().onActivityResultSupport(
            activity.requestCode, result.resultCode, result.data)
    }

    private var usingDeprecatedResult = false

    protected open fun onActivityResultSupport(requestCode: Int, resultCode: Int, data: Intent?) {

    }


    fun launchForResult(intent: Intent, requestCode: Int) {
        this.requestCode = requestCode
        try {
            getTargetActivity().resultLauncher.launch(intent)
            usingDeprecatedResult = false
        } catch (e : java.lang.IllegalStateException) {
            usingDeprecatedResult = true
            Log.e("ActivityResultSupport", "Error in launch()! using old startActivityForResult(): " + e.message)
            getTargetActivity().startActivityForResult(intent, requestCode,  null)
        }

    }

    /**
     * Forwards only when the fallback path did the launch, so results that came through the
     * launcher are not delivered twice.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        Log.e("ActivityResultSupport", "onActivityResult DEPRECATED!!!!. Use startActivityForResultSupport and onActivityResultSupport")
        if (usingDeprecatedResult) {
            Log.e("ActivityResultSupport", "Calling onActivityResultSupport()")
            getTargetActivity().onActivityResultSupport(requestCode, resultCode, data)
        }
    }


    companion object {

        private val pendingActivities = HashMap<String, ResultSupportActivity>()
        private val random = Random()


    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // A new instance gets a fresh id; a recreated one reuses the saved id so
        // onRestoreInstanceState registers it under the same key.
        uniqueId = if (savedInstanceState == null) {
            random.nextLong().toString()
        } else {
            savedInstanceState.getString("activity-unique-id", random.nextLong().toString())!!
        }


    }

    override fun onRestoreInstanceState(savedInstanceState: Bundle) {
        requestCode = savedInstanceState.getInt("activity-result-support-request-code", 0)
        usingDeprecatedResult = savedInstanceState.getBoolean("use-deprecated-on-activity-result", false)

        // onRestoreInstanceState runs after onCreate, so uniqueId is already set here.
        pendingActivities[uniqueId] = this

        super.onRestoreInstanceState(savedInstanceState)
    }

    override fun onSaveInstanceState(outState: Bundle) {
        outState.putInt("activity-result-support-request-code", requestCode)
        outState.putBoolean("use-deprecated-on-activity-result", usingDeprecatedResult)
        outState.putString("activity-unique-id", uniqueId)
        super.onSaveInstanceState(outState)
    }

    override fun onDestroy() {
        // A recreated instance registers itself again in onRestoreInstanceState.
        if (pendingActivities[uniqueId] === this) {
            pendingActivities.remove(uniqueId)
        }
        super.onDestroy()
    }

    /**
     * Routed to the three-argument overload so both variants log.
     */
    override fun startActivityForResult(intent: Intent, requestCode: Int) {
        startActivityForResult(intent, requestCode, null)
    }

    override fun startActivityForResult(intent: Intent, requestCode: Int, options: Bundle?) {
        super.startActivityForResult(intent, requestCode, options)
        Log.e("ActivityResultSupport", "startActivityForResult DEPRECATED!!!!. Use startActivityForResultSupport and onActivityResultSupport")
    }

}
