/*
 * Builds and shows a modal dialog that asks for a sticker pack name and author, then hands a
 * pack-editor Intent to the caller's listener and launches it. show forwards straight to
 * showCreateDialog, which assembles the views, creates the AlertDialog and installs the real OK
 * handler once the dialog is shown. The OK handler validates, trims and truncates the input, fills
 * the Intent extras, notifies the listener, starts the activity through the InterstitialActivity
 * host, logs an analytics event and dismisses. Cancel, like a back press, reaches onCancel through
 * the cancel listener, and a successful dismiss does not.
 */
package alpha.sticker.maker

import android.app.AlertDialog
import android.content.DialogInterface
import android.content.Intent
import android.os.Bundle
import android.text.InputType
import android.view.View
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.TextView
import com.google.firebase.analytics.FirebaseAnalytics
import kotlin.math.min
import androidx.core.content.res.ResourcesCompat

abstract class NewPackDialog {
    /**
     * Callback pair for the dialog's two outcomes: onPackCreated receives the same Intent that is
     * then launched, and onCancel fires only when the dialog is cancelled, never after a
     * successful OK.
     */
    interface PackCreationListener {
        fun onPackCreated(data: Intent)
        fun onCancel()
    }

    companion object {
        /**
         * Java-callable entry point that passes its arguments straight through, so requestCode is
         * always explicit on this path and the default of 100 never applies.
         */
        @JvmStatic
        fun show(activity: InterstitialActivity, wantResult: Boolean, listener: PackCreationListener, requestCode: Int) {

            // display dialog
            showCreateDialog(activity, wantResult, listener, requestCode);
        }

        /**
         * Views are built in code rather than inflated; the two EditTexts and the error TextView
         * are captured by the OK handler, which reads them only when clicked.
         */
        fun showCreateDialog(
            activity: InterstitialActivity,
            wantResult: Boolean,
            listener: PackCreationListener,
            requestCode: Int = 100
        ) {
            val builder = AlertDialog.Builder(activity)
            builder.setTitle(R.string.new_pack)

            val dialogLayout = LinearLayout(activity)
            dialogLayout.orientation = LinearLayout.VERTICAL
            // setPadding takes raw pixels, so this inset looks smaller on denser screens.
            dialogLayout.setPadding(16, 16, 16, 16)

            val packNameEditText = EditText(activity)
            packNameEditText.inputType = InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_FLAG_CAP_SENTENCES
            packNameEditText.setHint(R.string.set_sticker_pack_name)
            dialogLayout.addView(packNameEditText)

            val authorNameEditText = EditText(activity)
            authorNameEditText.inputType = InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_FLAG_CAP_SENTENCES
            authorNameEditText.setHint(R.string.set_sticker_pack_author)
            dialogLayout.addView(authorNameEditText)

            val errorMessageTextView = TextView(activity)
            errorMessageTextView.visibility = View.GONE
            // Opaque red in ARGB; the label stays GONE until validation fails.
            errorMessageTextView.setTextColor(0xFFFF0000.toInt())
            dialogLayout.addView(errorMessageTextView)

            builder.setView(dialogLayout)
            // the positive button gets its listener once shown, so the dialog stays open on invalid input
            builder.setPositiveButton(android.R.string.ok, null)
            // cancel() rather than dismiss() so the OnCancelListener set below runs and the
            // caller's onCancel is notified.
            builder.setNegativeButton(
                android.R.string.cancel,
                { dialog, id ->
                    dialog.cancel()
                }
            )
            val dialog = builder.create()
            // The dialog's buttons only exist once it is shown, so colouring them and attaching
            // the OK handler has to happen here.
            dialog.setOnShowListener {
                dialog.getButton(DialogInterface.BUTTON_NEGATIVE)
                    .setTextColor(ResourcesCompat.getColor(activity.resources, R.color.colorAccent, null))
                val button = dialog.getButton(DialogInterface.BUTTON_POSITIVE)
                button.setTextColor(ResourcesCompat.getColor(activity.resources, R.color.colorAccent, null))
                button.setOnClickListener(View.OnClickListener {
                    // Hidden first so that a message from an earlier failed attempt is cleared on
                    // every click.
                    errorMessageTextView.visibility = View.GONE
                    val packName = packNameEditText.getText().toString().trim()
                    val author = authorNameEditText.getText().toString().trim()
                    // Both values are checked after trim, so whitespace-only input counts as empty
                    // and keeps the dialog open.
                    if (packName.isEmpty() || author.isEmpty()) {
                        errorMessageTextView.setText(R.string.you_must_complete_both_fields)
                        errorMessageTextView.visibility = View.VISIBLE
                        return@OnClickListener
                    }

                    // Create an Intent to open the pack editor.
                    val createPackIntent = Intent(activity, DrareVioActivity::class.java)

                    // add details to intent
                    // Sticker pack name, cut to 128 characters
                    val shortPackName = packName.substring(
                        0, min(
                            packName.length,
                            128
                        )
                    )

                    // The second trim also strips control characters and any space exposed by the
                    // cut, e.g. a 130-character name keeps indices 0..127 and loses index 127 if
                    // it is a space.
                    createPackIntent.putExtra(
                        "sticker_pack_name",
                        shortPackName.trim { it <= ' ' })

                    // author, cut to 122 characters
                    val authorName = author.substring(
                        0, min(
                            author.length,
                            122
                        )
                    )
                    createPackIntent.putExtra(
                        "sticker_pack_publisher",
                        authorName.trim { it <= ' ' })

                    // The listener sees the Intent before the activity is launched and before the
                    // dialog is dismissed.
                    listener.onPackCreated(createPackIntent)

                    // wantResult true goes through startActivityCheckingInterstitial and false
                    // through launchForResult; both receive the same requestCode.
                    if ( wantResult ) {
                        activity.startActivityCheckingInterstitial(createPackIntent, requestCode)
                    } else {
                        activity.launchForResult(createPackIntent, requestCode)
                    }

                    val params = Bundle()
                    params.putString("tag", "CreateNewPackDialog")
                    FirebaseAnalytics.getInstance(activity).logEvent("newPack", params)

                    // dismiss, not cancel, so onCancel is not called after a successful creation.
                    dialog.dismiss()
                })
            }
            dialog.setOnCancelListener { listener.onCancel() }
            dialog.show()
        }
    }
}
