/*
 * Holds a launch run and a shared setup step rather than a set of checks. launch resolves the
 * app's launcher activity and makes it visible under native graphics at a fixed screen size. It
 * then lets queued main-thread work run, draws the decor view into a PNG and prints every visible
 * text. installWhatsApp registers the host package with an activity filtered for
 * EnableStickerPackActivity.ACTION, so an add-pack intent from the app resolves; AddToWhatsAppTest
 * calls it to make the host present.
 */
package alpha.sticker.maker;

import static org.junit.Assert.assertNotNull;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import org.robolectric.RuntimeEnvironment;
import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowPackageManager;
import com.whatsapp.EnableStickerPackActivity;
import static org.robolectric.Shadows.shadowOf;

/**
 * "Start the app": resolves the manifest's LAUNCHER activity, runs it under Robolectric with
 * native graphics, prints the texts on screen and writes target/screenshot.png. Run with: mvn -q test -Plaunch
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class AppLauncher {

    @Test
    @SuppressWarnings("unchecked")
    public void launch() throws Exception {
        Context ctx = RuntimeEnvironment.getApplication();
        installWhatsApp(ctx);
        // Resolves the MAIN/LAUNCHER activity declared for this package, or null when the manifest
        // declares none.
        Intent launch = ctx.getPackageManager().getLaunchIntentForPackage(ctx.getPackageName());
        assertNotNull("no LAUNCHER activity in AndroidManifest.xml", launch);
        ComponentName cn = launch.getComponent();
        Class<? extends Activity> cls = (Class<? extends Activity>) Class.forName(cn.getClassName());
        // visible attaches the window, so the decor view is measured and laid out; without it the
        // size would be zero and createBitmap would throw.
        Activity activity = Robolectric.buildActivity(cls, launch).setup().visible().get();
        // Twenty rounds of idling with short sleeps give background work about 200 ms to post its
        // results to the main thread before drawing.
        for (int i = 0; i < 20; i++) { ShadowLooper.idleMainLooper(); Thread.sleep(10); }

        View decor = activity.getWindow().getDecorView();
        int w = decor.getWidth(), h = decor.getHeight();
        Bitmap bmp = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        decor.draw(new Canvas(bmp));
        // The launcher.out system property overrides the path; making it absolute keeps
        // getParentFile from returning null for a bare file name.
        File out = new File(System.getProperty("launcher.out", "target/screenshot.png")).getAbsoluteFile();
        out.getParentFile().mkdirs();
        try (OutputStream os = new FileOutputStream(out)) {
            bmp.compress(Bitmap.CompressFormat.PNG, 100, os);
        }
        printTexts(decor);
        System.out.println("Launched " + cn.flattenToShortString() + " (" + w + "x" + h + "), screenshot: " + out);
    }

    /** The host's part: WhatsApp's package and its ENABLE_STICKER_PACK activity (the stand-in) made resolvable. */
    static void installWhatsApp(Context ctx) {
        ShadowPackageManager pm = shadowOf(ctx.getPackageManager());
        PackageInfo info = new PackageInfo();
        info.packageName = "com.whatsapp";
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = "com.whatsapp";
        info.applicationInfo.enabled = true;
        pm.installPackage(info);
        ComponentName component = new ComponentName("com.whatsapp", EnableStickerPackActivity.class.getName());
        pm.addActivityIfNotPresent(component);
        IntentFilter filter = new IntentFilter(EnableStickerPackActivity.ACTION);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        // The filter needs CATEGORY_DEFAULT because startActivity adds that category to implicit
        // intents, and they only match filters that declare it.
        pm.addIntentFilterForActivity(component, filter);
    }

    private static void printTexts(View v) {
        // An invisible or gone view returns before its children are visited, so hidden subtrees
        // print nothing.
        if (v.getVisibility() != View.VISIBLE) return;
        if (v instanceof TextView && ((TextView) v).getText().length() > 0) {
            System.out.println("screen text: " + ((TextView) v).getText());
        }
        if (v instanceof ViewGroup) {
            ViewGroup g = (ViewGroup) v;
            for (int i = 0; i < g.getChildCount(); i++) printTexts(g.getChildAt(i));
        }
    }
}
