/*
 * Sends a sticker pack to an external app through the ENABLE_STICKER_PACK intent action and reacts
 * to the result it returns. addStickerPack puts the pack id, the pack name and this app's sticker
 * content provider authority into the intent and launches it for a result with request code 200.
 * onActivityResultSupport then shows a confirmation dialog on success unless a stored preference
 * turns it off, logs any validation error the other app sent back, or shows UpdateWhatsAppDialog
 * when a cancel comes back with no data. onCreate must run before any result arrives, since it
 * loads the static preferences read there.
 */
package alpha.sticker.pixel;

import alpha.sticker.maker.R;
import alpha.sticker.maker.InterstitialActivity;
import alpha.sticker.maker.StickerTools2;

import android.app.Activity;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

public abstract class AddStickerPackActivity extends InterstitialActivity {

    /**
     * Static, and set only in onCreate; onActivityResultSupport reads it, so onCreate must have
     * run first.
     */
    private static android.content.SharedPreferences preferences;

    /**
     * Subclasses call this with the pack's id and display name. If launching throws
     * ActivityNotFoundException, a toast is shown and no result will arrive for code 200.
     */
    protected void addStickerPack(String key, String name) {
        Intent intent = new Intent();
        intent.setAction("com.whatsapp.intent.action.ENABLE_STICKER_PACK");
        intent.putExtra("sticker_pack_id", key);
        intent.putExtra("sticker_pack_authority", "alpha.sticker.maker.stickercontentprovider");
        intent.putExtra("sticker_pack_name", name);

        try {
            // 200 must match the requestCode check in onActivityResultSupport.
            launchForResult(intent, 200);
        } catch (ActivityNotFoundException ex) {
            Toast.makeText(this, R.string.error_adding_sticker_pack, Toast.LENGTH_LONG).show();
        }
    }

    @Override
    protected void onActivityResultSupport(int requestCode, int resultCode, Intent data) {
        // Base handling runs first for every request code; only code 200 is handled below.
        super.onActivityResultSupport(requestCode, resultCode, data);

        if (requestCode == 200) {
            if (resultCode == Activity.RESULT_OK) {
                Log.d("AddStickerPackActivity", "added to whatsapp");

                // The default is true, so the dialog appears unless the key has been stored as
                // false.
                if (preferences.getBoolean(StickerTools2.showAddedDialogKey, true)) {
                    StickerTools2.showDefaultAddedDialog(this);
                }
            } else {
                // Result codes other than RESULT_OK and RESULT_CANCELED are ignored.
                if (resultCode == Activity.RESULT_CANCELED) {
                    // A cancel that carries data only has its optional validation_error extra
                    // logged. A cancel with no data at all shows the update prompt instead.
                    if (data != null) {
                        String errorMessage = data.getStringExtra("validation_error");

                        if (errorMessage != null) {
                            Log.e("AddStickerPackActivity", "Validation failed:" + errorMessage);
                        }
                    } else {
                        (new UpdateWhatsAppDialog()).show(this.getSupportFragmentManager(), "sticker_pack_not_added");
                    }
                }
            }
        }
    }

    @Override
    protected void onCreate(Bundle bundle) {
        super.onCreate(bundle);

        preferences = this.getSharedPreferences("alpha.sticker.maker", android.content.Context.MODE_PRIVATE);
    }

    /**
     * Prompt shown after a cancel with no data. OK dismisses it, and Update opens a store listing
     * chosen by which app packages are installed.
     */
    public static final class UpdateWhatsAppDialog extends DialogFragment {

        private void openWhatsAppStore() {
            // When the fragment is no longer attached, getActivity is null and nothing opens.
            if (this.getActivity() != null) {
                PackageManager pm = this.getActivity().getPackageManager();

                boolean packageWhatsApp = WhatsAppPackages.isPackageInstalled(WhatsAppPackages.whatsAppPackage, pm);
                boolean packageWhatsAppBusiness = WhatsAppPackages.isPackageInstalled(WhatsAppPackages.whatsAppBusinessPackage, pm);

                // With neither package installed, the developer listing opens. The standard
                // package's page wins when both packages are installed, and the business page is
                // used only when it alone is present.
                if (!packageWhatsApp && !packageWhatsAppBusiness) {
                    this.openPlayStore("https://play.google.com/store/apps/developer?id=WhatsApp+LLC");
                } else if (packageWhatsApp) {
                    this.openPlayStore("http://play.google.com/store/apps/details?id=" + WhatsAppPackages.whatsAppPackage);
                } else if (packageWhatsAppBusiness) {
                    this.openPlayStore("http://play.google.com/store/apps/details?id=" + WhatsAppPackages.whatsAppBusinessPackage);
                }

            }
        }

        private void openPlayStore(String url) {
            Intent playIntent = new Intent("android.intent.action.VIEW");
            playIntent.setData(Uri.parse(url));
            // Pinning the intent to the store app's package means the link opens only there. If
            // that app is missing, startActivity throws and a toast is shown.
            playIntent.setPackage("com.android.vending");

            try {
                startActivity(playIntent);
            } catch (ActivityNotFoundException ex) {
                Toast.makeText(this.getActivity(), R.string.cannot_find_play_store, Toast.LENGTH_LONG).show();
            }
        }

        @Override
        public Dialog onCreateDialog(Bundle bundle) {
            // Cancelable, so the back button also closes the prompt, the same as OK.
            return (new AlertDialog.Builder(this.getActivity())).setMessage(R.string.add_pack_fail_prompt_update_whatsapp).setCancelable(true).setPositiveButton(android.R.string.ok, (dialogInterface, i) -> {
                this.onCancelClicked(dialogInterface, i);
            }).setNeutralButton(R.string.update, (dialogInterface, i) -> {
                this.onUpdateClicked(dialogInterface, i);
            }).create();
        }

        private void onUpdateClicked(DialogInterface dialog, int which) {
            this.openWhatsAppStore();
        }

        private void onCancelClicked(DialogInterface dialog, int which) {
            this.dismiss();
        }
    }
}
