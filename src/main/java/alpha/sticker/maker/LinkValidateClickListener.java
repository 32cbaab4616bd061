/*
 * Validates the link typed into the import dialog when its positive button is pressed. A link that
 * parseUsername rejects shows an error and leaves the dialog open. An accepted link clears the
 * error, closes the dialog and starts the import with the field's current text.
 */
package alpha.sticker.maker;

import android.content.DialogInterface;
import android.view.View;

class LinkValidateClickListener implements View.OnClickListener {
    final LinkDialogShowListener listener;
    final DialogInterface dialog;

    LinkValidateClickListener(LinkDialogShowListener listener, DialogInterface dialog) {
        this.listener = listener;
        this.dialog = dialog;
    }

    @Override
    public void onClick(View view) {
        String text = listener.text.getText().toString();
        if ((StickerTools2.parseUsername(listener.activity, text)) == null) {
            listener.layout.setError(listener.activity.getString(R.string.invalid_link));
        } else {
            listener.layout.setErrorEnabled(false);
            dialog.dismiss();
            listener.activity.importPackFromLink(listener.text.getText().toString());
        }
    }
}
