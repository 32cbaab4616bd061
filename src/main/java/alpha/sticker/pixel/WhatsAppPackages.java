package alpha.sticker.pixel;

import android.content.pm.PackageManager;

/**
 * The package names of WhatsApp and WhatsApp Business, and whether one is installed.
 */
public class WhatsAppPackages {
    public static final String whatsAppPackage = "com.whatsapp";
    public static final String whatsAppBusinessPackage = "com.whatsapp.w4b";

    public static boolean isPackageInstalled(String packageName, PackageManager packageManager) {
        try {
            return packageManager.getApplicationInfo(packageName, 0).enabled;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }
}
