/*
 * Writes two sticker documents under shared-sticker-packs/pack-a/stickers through Firestore, then
 * opens ViewPurchasePackActivity with that pack's path in the "purchase-pack-path" extra. The test
 * expects the sticker grid to fill with both stickers and the progress bar to be gone. Firestore
 * tasks complete asynchronously, so waitFor polls between main-looper idles.
 */
package alpha.sticker.maker;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import com.google.android.gms.tasks.Task;
import com.google.firebase.firestore.FirebaseFirestore;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Collections;
import java.util.function.BooleanSupplier;

@RunWith(RobolectricTestRunner.class)
public class ViewPurchasePackTest {

    /**
     * Polls up to 500 rounds, idling the main looper and sleeping 10 ms each round (about five
     * seconds plus idle time), then asserts the condition so a timeout fails the test.
     */
    private static void waitFor(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 500 && !done.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        assertTrue(done.getAsBoolean());
    }

    @Test
    public void showsTheStickersOfTheSharedPackAtThePath() throws Exception {
        FirebaseFirestore firestore = FirebaseFirestore.getInstance();
        for (String id : new String[]{"s1", "s2"}) {
            Task<Void> written = firestore.collection("shared-sticker-packs/pack-a/stickers").document(id)
                    .set(Collections.singletonMap("file", "packs/pack-a/" + id + ".webp"));
            // Each write is awaited before the next, so both documents exist before the activity
            // queries the collection.
            waitFor(written::isComplete);
        }
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ViewPurchasePackActivity.class)
                .putExtra("purchase-pack-path", "shared-sticker-packs/pack-a");
        ViewPurchasePackActivity activity = Robolectric.buildActivity(ViewPurchasePackActivity.class, intent).setup().get();
        RecyclerView grid = activity.findViewById(R.id.stickersView);
        // The adapter count reaching 2 shows the activity read both documents from the path given
        // in the extra.
        waitFor(() -> grid.getAdapter().getItemCount() == 2);
        assertEquals(View.GONE, activity.findViewById(R.id.progressBar).getVisibility());
    }
}
