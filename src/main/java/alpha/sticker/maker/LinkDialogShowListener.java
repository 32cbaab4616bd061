/*
 * Wires the positive button of the add-from-link dialog once the dialog is shown. The button is
 * fetched only after showing because AlertDialog creates its buttons then. Setting a listener on
 * the button itself replaces the default dismiss-on-click, so LinkValidateClickListener can keep
 * the dialog open on bad input.
 */
package alpha.sticker.maker;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.widget.Button;

import com.google.android.material.textfield.TextInputEditText;
import com.google.android.material.textfield.TextInputLayout;

class LinkDialogShowListener implements DialogInterface.OnShowListener {

    final AlertDialog dialog;
    final TextInputEditText text;
    final TextInputLayout layout;
    final StickerPackListActivity activity;

    LinkDialogShowListener(StickerPackListActivity activity, AlertDialog dialog,
                           TextInputEditText text,
                           TextInputLayout layout) {
        this.activity = activity;
        this.dialog = dialog;
        this.text = text;
        this.layout = layout;
    }

    @Override
    public void onShow(DialogInterface dialogInterface) {
        Button btnPositive = dialog.getButton(AlertDialog.BUTTON_POSITIVE);
        btnPositive.setOnClickListener(new LinkValidateClickListener(this, dialogInterface));
    }
}
