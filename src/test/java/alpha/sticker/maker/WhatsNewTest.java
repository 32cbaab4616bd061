/*
 * Opens WhatsNewActivity with extraCurrentVersionInt 1 and extraLastVersionInt 0 and checks the
 * rows it builds from WhatsNewConfig. There is one title per version from 1.0 up to the config's
 * max version, newest first, each reading "V1.N: " plus its "1.N_tit" value and drawn red when
 * above the installed 1.1. The update button and summary follow the newest title, the
 * current-version marker follows the installed one, and the template views are removed.
 */
package alpha.sticker.maker;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;

import android.content.Intent;
import android.widget.LinearLayout;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

import alpha.sticker.pixel.WhatsNewConfig;

@RunWith(RobolectricTestRunner.class)
public class WhatsNewTest {

    @Test
    public void oneRowPerVersionOfTheConfigWithTheVersionsAfterTheInstalledOneMarked() {
        WhatsNewConfig config = WhatsNewConfig.getInstance(RuntimeEnvironment.getApplication());
        int newest = config.getMaxVersion();
        // the shipped whatsnew_settings lists versions 1.0 to 1.2
        assertEquals("Community", config.getString("1.1_tit", null));
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), WhatsNewActivity.class)
                .putExtra("extraCurrentVersionInt", 1)
                .putExtra("extraLastVersionInt", 0);
        WhatsNewActivity activity = Robolectric.buildActivity(WhatsNewActivity.class, intent).setup().get();

        LinearLayout content = activity.findViewById(R.id.whatsNewContent);
        List<TextView> titles = new ArrayList<>();
        for (int i = 0; i < content.getChildCount(); i++) {
            // Only TextViews whose text starts with "V1." count as titles; summaries, buttons and
            // markers are skipped.
            if (content.getChildAt(i) instanceof TextView && ((TextView) content.getChildAt(i)).getText().toString().startsWith("V1.")) {
                titles.add((TextView) content.getChildAt(i));
            }
        }
        assertEquals(newest + 1, titles.size());
        for (int i = 0; i <= newest; i++) {
            // Titles run newest first, so version i sits at index newest - i; with newest 2, V1.2
            // is titles[0] and V1.0 is titles[2].
            TextView title = titles.get(newest - i);
            assertEquals("V1." + i + ": " + config.getString("1." + i + "_tit", null), title.getText().toString());
            // versions after the installed 1.1 are drawn red, the others in the template's colour
            assertEquals(i > 1, title.getCurrentTextColor() == 0xffff0000);
        }
        // the summary under a title is its 1.N_sum; the update button sits under the newest entry
        int first = content.indexOfChild(titles.get(0));
        assertEquals(R.id.whatsNewUpdateButton, content.getChildAt(first + 1).getId());
        assertEquals(config.getString("1." + newest + "_sum", null), ((TextView) content.getChildAt(first + 2)).getText().toString());
        // titles[newest - 1] is V1.1, the installed version from extraCurrentVersionInt 1, and the
        // current-version marker is the next child.
        int installed = content.indexOfChild(titles.get(newest - 1));
        assertEquals(R.id.WhatsNewCurrentVersion, content.getChildAt(installed + 1).getId());
        // the templates are gone once rows were drawn
        assertNull(activity.findViewById(R.id.versionTitle));
        assertFalse(activity.isFinishing());
    }
}
