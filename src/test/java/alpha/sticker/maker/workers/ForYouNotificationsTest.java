/*
 * Tests the For You notification worker end to end: scheduling from MainActivity, single runs of
 * ForYouWorker built with TestListenableWorkerBuilder, and the feedback loop through taps and
 * dismissals. Before a run, community content is written into Firestore and into local files,
 * feedback is seeded with prefer so the weighted pick of notification kind leans toward the wanted
 * one, and last_app_access is backdated because a recently used app makes the run postpone.
 * Process-wide state is reset in setUp and clearCommunity; this covers WorkManager, the
 * notification-actions pixel store and the shared Firestore collections. The posted notification's
 * content, action and delete intents are then replayed into MainActivity or into the receiver the
 * manifest names.
 */
package alpha.sticker.maker.workers;

import static app.packlist.CommunityPackListTest.await;
import static app.packlist.CommunityPackListTest.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import alpha.draw.store.AppExecutors;
import alpha.sticker.maker.ForYouFeedbackTracker;
import alpha.sticker.maker.ForYouTools;
import alpha.sticker.firestore.FirestoreSharedLink;
import alpha.sticker.maker.DrareVioActivity;
import alpha.sticker.maker.MainActivity;
import alpha.sticker.maker.R;
import alpha.sticker.maker.workers.ForYouWorker.Companion.NotificationAction;
import alpha.sticker.maker.workers.ForYouWorker.Companion.NotificationKind;
import alpha.sticker.model.StickerPack;
import alpha.sticker.pixel.DayPixelScheduler;
import app.ads.PixelStore2;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import androidx.core.app.NotificationCompat;
import androidx.work.ListenableWorker;
import androidx.work.WorkInfo;
import androidx.work.WorkManager;
import androidx.work.testing.TestDriver;
import androidx.work.testing.TestListenableWorkerBuilder;
import androidx.work.testing.WorkManagerTestInitHelper;
import com.google.firebase.StandInFolder;
import com.google.firebase.Timestamp;
import com.google.firebase.firestore.DocumentSnapshot;
import com.google.firebase.firestore.FirebaseFirestore;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.time.Duration;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;

/** For You notifications: scheduling, the worker's run and the notification's feedback. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ForYouNotificationsTest {

    private Context context;
    /**
     * Bytes of the default sticker from a fresh pack; fileUrl writes them as the content of every
     * file URL, and the notification provider's output is compared against them.
     */
    private byte[] webp;

    @Before
    public void setUp() {
        context = RuntimeEnvironment.getApplication();
        // the app's own executors: a worker that waits on WorkManager can't run inline
        WorkManagerTestInitHelper.initializeTestWorkManager(context, WorkManagerTestInitHelper.ExecutorsMode.PRESERVE_EXECUTORS);
        StickerPack pack = AppExecutors.getInstance().createPack(context, "Source", "Me");
        webp = AppExecutors.getInstance().getStickerBytes(context, pack.identifier, "def_sticker1.webp");
        // the feedback store is one instance for the process: each test starts without feedback
        for (String kind : new String[]{"a", "b", "c", "d", "e", "f"}) {
            PixelStore2.SharedPrefsPixelStore.Companion.provide(context, PixelStore2.PixelStoreType.NOTIFICATION_ACTIONS).removePixel(kind);
        }
    }

    /** The stand-in's store outlives a test: only this test's links and stickers are to be found. */
    private static void clearCommunity() throws Exception {
        for (String collection : new String[]{"shared-links", "shared-stickers"}) {
            // Each read and delete is awaited, so a collection is empty before the next one is
            // read; shared-sticker-packs is not cleared here, and its fixed ids are overwritten by
            // set() instead.
            for (DocumentSnapshot doc : await(FirebaseFirestore.getInstance().collection(collection).get())) {
                await(doc.getReference().delete());
            }
        }
    }



    /**
     * Writes the webp bytes to a cache file of that name and returns its file: URI, which is used
     * wherever a document expects a download URL.
     */
    private String fileUrl(String name) throws Exception {
        File file = new File(context.getCacheDir(), name);
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(webp);
        }
        return file.toURI().toString();
    }

    /**
     * Writes a square all-red bitmap of the given size and format at quality 100, creating parent
     * folders first.
     */
    private static void write(File file, int size, Bitmap.CompressFormat format) throws Exception {
        file.getParentFile().mkdirs();
        Bitmap image = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
        image.eraseColor(Color.RED);
        try (FileOutputStream out = new FileOutputStream(file)) {
            image.compress(format, 100, out);
        }
    }

    /** A listed, approved, high-quality pack shared three days ago, with its icon and five previews. */
    private void putCommunityPack() throws Exception {
        // Starts from empty shared-links and shared-stickers, so fylink1 is the only link a run
        // can find.
        clearCommunity();
        FirebaseFirestore db = FirebaseFirestore.getInstance();
        Map<String, Object> packDoc = new HashMap<>();
        packDoc.put("icon-thumbnail-url", fileUrl("icon.webp"));
        packDoc.put("identifier", "fycats");
        packDoc.put("name", "Cats");
        packDoc.put("publisher", "Ana");
        packDoc.put("icon-file", "fy/tray.png");
        await(db.collection("shared-sticker-packs").document("fypack1").set(packDoc));
        // The icon and sticker images go into the local storage folder at the paths named by
        // icon-file and by each sticker's file field.
        File storage = StandInFolder.get("storage");
        write(new File(storage, "fy/tray.png"), 96, Bitmap.CompressFormat.PNG);
        for (int i = 1; i <= 3; i++) {
            write(new File(storage, "fy/s" + i + ".webp"), 512, Bitmap.CompressFormat.WEBP_LOSSLESS);
            Map<String, Object> sticker = new HashMap<>();
            sticker.put("file", "fy/s" + i + ".webp");
            sticker.put("image-file-name", "s" + i + ".webp");
            sticker.put("order", i);
            await(db.collection("shared-sticker-packs").document("fypack1").collection("stickers").document("s" + i).set(sticker));
        }
        List<String> previews = new ArrayList<>();
        for (int i = 0; i < 5; i++) previews.add(fileUrl("preview" + i + ".webp"));
        Map<String, Object> link = new HashMap<>();
        link.put("has-approved", true);
        link.put("listed", true);
        link.put("quality", FirestoreSharedLink.Quality.HIGH);
        link.put("approved-child-friendly", true);
        // 3 * 86400000 ms sets the link's creation time three days back.
        link.put("create-timestamp", new Timestamp(new java.util.Date(System.currentTimeMillis() - 3 * 86400000L)));
        link.put("rank", 12);
        // stickers-qty 3 matches the three sticker documents written above.
        link.put("stickers-qty", 3);
        link.put("approved-name", "Cats");
        link.put("approved-publisher", "Ana");
        link.put("stickers-thumbnail-urls", previews);
        // The link refers to the pack document by reference; the resulting notification carries
        // fylink1 as its EXTRA_ID.
        link.put("approved-shared-sticker-pack", db.collection("shared-sticker-packs").document("fypack1"));
        await(db.collection("shared-links").document("fylink1").set(link));
    }

    /**
     * Builds on putCommunityPack, then adds sticker fyst1 to the pack and a listed shared-stickers
     * entry fys1 tied to fylink1 whose file-url holds the webp bytes.
     */
    private void putCommunitySticker() throws Exception {
        putCommunityPack();
        FirebaseFirestore db = FirebaseFirestore.getInstance();
        Map<String, Object> sticker = new HashMap<>();
        sticker.put("animated", false);
        sticker.put("image-file-name", "st1.webp");
        await(db.collection("shared-sticker-packs").document("fypack1").collection("stickers").document("fyst1").set(sticker));
        Map<String, Object> shared = new HashMap<>();
        shared.put("listed", true);
        shared.put("shared-link-id", "fylink1");
        shared.put("rank-downloads", 3.5);
        shared.put("publisher", "Ana");
        shared.put("image-file-name", "st1.webp");
        shared.put("file-url", fileUrl("st1.webp"));
        shared.put("sticker", db.collection("shared-sticker-packs").document("fypack1").collection("stickers").document("fyst1"));
        await(db.collection("shared-stickers").document("fys1").set(shared));
    }

    /** Three clicks on the wanted kind and three dismissals of every other make it the likely pick. */
    private void prefer(NotificationKind wanted) {
        // Every kind gets three records, CLICKED only for the wanted kind; with wanted null, every
        // kind gets three dismissals.
        for (NotificationKind kind : NotificationKind.values()) {
            for (int i = 0; i < 3; i++) {
                ForYouFeedbackTracker.INSTANCE.recordFeedback(context, kind, kind == wanted
                        ? ForYouFeedbackTracker.FeedbackAction.CLICKED : ForYouFeedbackTracker.FeedbackAction.DISMISSED);
            }
        }
    }

    /**
     * Backdates last_app_access so the worker sees that many idle minutes; the tests use 60 for a
     * run that posts and 5 for one that postpones.
     */
    private void lastUsedMinutesAgo(long minutes) {
        context.getSharedPreferences("alpha.sticker.maker", Context.MODE_PRIVATE).edit()
                .putLong("last_app_access", System.currentTimeMillis() - minutes * 60000L).commit();
    }

    /**
     * Runs the worker until a run posts the wanted kind (the kinds without data retry; another
     * kind that posts, such as a GIF the local Giphy server has, is cleared).
     */
    private Notification runUntilNotified(NotificationKind wanted) {
        NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        for (int i = 0; i < 40; i++) {
            ForYouWorker worker = TestListenableWorkerBuilder.from(context, ForYouWorker.class).build();
            // doWork is called directly on a freshly built worker, up to 40 times; a Success must
            // have posted exactly one notification, because a notification of any other kind is
            // cancelled before the next try.
            if (worker.doWork() instanceof ListenableWorker.Result.Success) {
                List<Notification> posted = shadowOf(manager).getAllNotifications();
                assertEquals(1, posted.size());
                // The kind is read back from EXTRA_WORKER_TYPE in the contentIntent's saved
                // intent.
                if (shadowOf(posted.get(0).contentIntent).getSavedIntent().getSerializableExtra("EXTRA_WORKER_TYPE") == wanted) {
                    return posted.get(0);
                }
                manager.cancelAll();
            }
        }
        throw new AssertionError("no notification posted");
    }

    /**
     * Blocks on the future for the unique work's infos and turns any failure into an
     * AssertionError, so lambdas passed to waitFor can call it.
     */
    private List<WorkInfo> unique(String name) {
        try {
            return WorkManager.getInstance(context).getWorkInfosForUniqueWork(name).get();
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    /**
     * Returns the one-off ForYouWorker item still ENQUEUED, or null when there is none.
     */
    private WorkInfo pending() {
        return unique("ForYouWorker").stream().filter(w -> w.getState() == WorkInfo.State.ENQUEUED).findFirst().orElse(null);
    }

    @Test
    public void theAppSchedulesEveryFourHoursAndTheRunPicksTheDayAndHourFromEngagement() throws Exception {
        LocalDateTime now = LocalDateTime.now();
        // used at 10:xx three days from now, at 20:xx tomorrow
        DayPixelScheduler.INSTANCE.recordAccess(context, now.plusDays(3).withHour(10));
        DayPixelScheduler.INSTANCE.recordAccess(context, now.plusDays(1).withHour(20));
        context.getSharedPreferences("alpha.sticker.maker", Context.MODE_PRIVATE).edit()
                .putLong("foryou-worker-last-run-ms", System.currentTimeMillis()).commit();
        // every notification dismissed: the lowest engagement waits three days
        prefer(null);

        // Starting MainActivity enqueues unique periodic work named ForYouPeriodicWorker with a
        // 4-hour interval (14,400,000 ms).
        Robolectric.buildActivity(MainActivity.class).setup();
        shadowOf(Looper.getMainLooper()).idle();
        List<WorkInfo> periodic = unique("ForYouPeriodicWorker");
        assertEquals(1, periodic.size());
        assertEquals(4 * 3600000L, periodic.get(0).getPeriodicityInfo().getRepeatIntervalMillis());

        // its first period runs at once
        waitFor(() -> pending() != null);
        List<WorkInfo> next = unique("ForYouWorker");
        assertEquals(1, next.size());
        // The expected delay is the minutes from now to 10:00 three days out; from 12:30 today
        // that is 3 * 1440 - 150 = 4170 minutes. The check allows one minute early and anything
        // within that 10 o'clock hour.
        long toTenOClock = Duration.between(now, now.plusDays(3).withHour(10).withMinute(0).withSecond(0).withNano(0)).toMinutes();
        long delayMinutes = next.get(0).getInitialDelayMillis() / 60000L;
        assertTrue("delay " + delayMinutes + " from " + toTenOClock, delayMinutes >= toTenOClock - 1 && delayMinutes < toTenOClock + 60);
    }

    @Test
    public void aRunLongAfterTheLastUseNotifiesACommunityPack() throws Exception {
        putCommunityPack();
        prefer(NotificationKind.NEW_PACK);
        lastUsedMinutesAgo(60);

        // The title is the new_pack_for_you string, and the text joins name and publisher as "Cats
        // - Ana".
        Notification notification = runUntilNotified(NotificationKind.NEW_PACK);
        assertEquals(context.getString(R.string.new_pack_for_you), notification.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        assertEquals("Cats - Ana", notification.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        // The expanded RemoteViews are inflated into real views so the first and fifth preview
        // ImageViews can be checked for images loaded from the five stickers-thumbnail-urls.
        View expanded = notification.bigContentView.apply(context, new FrameLayout(context));
        for (int id : new int[]{R.id.sticker_image_1, R.id.sticker_image_5}) {
            ImageView preview = expanded.findViewById(id);
            assertEquals(View.VISIBLE, preview.getVisibility());
            assertNotNull(preview.getDrawable());
        }
        // Tapping the body opens MainActivity to IMPORT link fylink1, while the first action
        // button carries PREVIEW.
        Intent tap = shadowOf(notification.contentIntent).getSavedIntent();
        assertEquals(MainActivity.class.getName(), tap.getComponent().getClassName());
        assertEquals("fylink1", tap.getStringExtra("EXTRA_ID"));
        assertEquals(NotificationAction.IMPORT, tap.getSerializableExtra("EXTRA_ACTION"));
        assertEquals(NotificationAction.PREVIEW, shadowOf(notification.actions[0].actionIntent).getSavedIntent().getSerializableExtra("EXTRA_ACTION"));
    }

    @Test
    public void aStickerNotificationShowsItsImageThroughTheNotificationProvider() throws Exception {
        // with no shared link to take stickers from, there are no top stickers
        clearCommunity();
        assertTrue(ForYouTools.INSTANCE.getTopSharedStickers(context, 2, 15).isEmpty());
        putCommunitySticker();
        prefer(NotificationKind.NEW_STICKER);
        lastUsedMinutesAgo(60);

        Notification notification = runUntilNotified(NotificationKind.NEW_STICKER);
        // The sticker appears as a MessagingStyle message whose data URI points at the app's
        // notification provider, under /webp/ plus the sticker document id fyst1.
        NotificationCompat.MessagingStyle style = NotificationCompat.MessagingStyle.extractMessagingStyleFromNotification(notification);
        Uri image = style.getMessages().get(0).getDataUri();
        assertEquals("content://alpha.sticker.maker.notificationprovider/webp/fyst1", image.toString());
        assertEquals("image/webp", style.getMessages().get(0).getDataMimeType());
        // Reading the URI through the content resolver returns exactly the bytes behind the
        // sticker's file-url.
        try (InputStream in = context.getContentResolver().openInputStream(image)) {
            assertTrue(Arrays.equals(webp, in.readAllBytes()));
        }
        Intent tap = shadowOf(notification.contentIntent).getSavedIntent();
        assertEquals("fylink1", tap.getStringExtra("EXTRA_ID"));
        assertEquals("fys1", tap.getStringExtra("EXTRA_SHARED_STICKER_ID"));
        assertEquals("st1.webp", tap.getStringExtra("EXTRA_FILE_NAME"));
    }

    @Test
    public void aRecentlyUsedAppPostponesByFifteenMinutesAndTheEleventhAttemptFails() throws Exception {
        // Five minutes since last use counts as recent, so every run here postpones.
        lastUsedMinutesAgo(5);
        TestDriver driver = WorkManagerTestInitHelper.getTestDriver(context);
        // The first run is enqueued with no delay under KEEP; each postponement enqueues a
        // follow-up with a 15-minute delay, which is checked from the second round on.
        ForYouPeriodicWorker.Companion.enqueueDelayed(context, 0, 0, androidx.work.ExistingWorkPolicy.KEEP);
        for (int run = 0; run < 12; run++) {
            WorkInfo pending = pending();
            assertNotNull("run " + run, pending);
            if (run > 0) assertEquals(15 * 60000L, pending.getInitialDelayMillis());
            // TestDriver marks the delay and the constraints as met so the item runs now. The
            // first waitFor lasts until this id has finished or been replaced, the second until
            // nothing is running, so the next round reads the follow-up item.
            driver.setInitialDelayMet(pending.getId());
            driver.setAllConstraintsMet(pending.getId());
            waitFor(() -> unique("ForYouWorker").stream().anyMatch(w -> w.getId().equals(pending.getId()) && w.getState().isFinished())
                    || unique("ForYouWorker").stream().noneMatch(w -> w.getId().equals(pending.getId())));
            waitFor(() -> unique("ForYouWorker").stream().noneMatch(w -> w.getState() == WorkInfo.State.RUNNING));
        }
        // After 12 rounds nothing is left queued, at least one run ended FAILED, and no
        // notification was posted.
        List<WorkInfo> infos = unique("ForYouWorker");
        assertTrue(infos.stream().noneMatch(w -> w.getState() == WorkInfo.State.ENQUEUED));
        assertTrue(infos.stream().anyMatch(w -> w.getState() == WorkInfo.State.FAILED));
        assertTrue(shadowOf((NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications().isEmpty());
    }

    @Test
    public void tappingRecordsAClickAndDismissingMakesThatKindRarer() throws Exception {
        putCommunityPack();
        prefer(NotificationKind.NEW_PACK);
        lastUsedMinutesAgo(60);
        Notification notification = runUntilNotified(NotificationKind.NEW_PACK);

        Intent tap = shadowOf(notification.contentIntent).getSavedIntent();
        // countStats(...).getActed() counts recorded clicks; handing the tap intent to
        // MainActivity must add exactly one.
        int actedBefore = ForYouFeedbackTracker.INSTANCE.countStats(context).getActed();
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class, tap).setup();
        MainActivity activity = controller.get();
        assertEquals(actedBefore + 1, ForYouFeedbackTracker.INSTANCE.countStats(context).getActed());
        // the shared pack is imported and opened
        Intent[] opened = new Intent[1];
        // opened[0] keeps the intent last checked, since a lambda can only write into an array
        // element; started activities other than DrareVioActivity are consumed and skipped.
        waitFor(() -> (opened[0] = shadowOf(activity).getNextStartedActivity()) != null
                && opened[0].getComponent().getClassName().equals(DrareVioActivity.class.getName()));
        assertEquals("fycats", opened[0].getStringExtra("sticker_pack_identifier"));
        // The import copies the shared pack's three stickers under its identifier fycats.
        assertEquals(3, AppExecutors.getInstance().getStickersForPack(context, "fycats").size());
        // the Add to WhatsApp action shows the pack in the community tab's popup
        Intent preview = shadowOf(notification.actions[0].actionIntent).getSavedIntent();
        // newIntent hands the PREVIEW action to the running activity, which must then show a popup
        // window.
        controller.newIntent(preview);
        waitFor(() -> shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow() != null
                && shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().isShowing());
        // and when the action starts the app: the Community tab opens at the pack's popup
        shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().dismiss();
        // A second activity started with the same intent opens on the Community tab, pager
        // position 1, with the popup showing.
        MainActivity started = Robolectric.buildActivity(MainActivity.class, preview).setup().get();
        waitFor(() -> shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().isShowing());
        assertEquals(1, ((androidx.viewpager2.widget.ViewPager2) started.findViewById(R.id.pager)).getCurrentItem());

        int picksBefore = picks(NotificationKind.NEW_PACK);
        Intent dismiss = shadowOf(notification.deleteIntent).getSavedIntent();
        // delivered as the system delivers the delete intent: to the receiver the manifest names
        List<ResolveInfo> receivers = context.getPackageManager().queryBroadcastReceivers(dismiss, 0);
        assertEquals(1, receivers.size());
        BroadcastReceiver receiver = (BroadcastReceiver) Class.forName(receivers.get(0).activityInfo.name).getDeclaredConstructor().newInstance();
        for (int i = 0; i < 12; i++) receiver.onReceive(context, dismiss);
        shadowOf(Looper.getMainLooper()).idle();
        // a click rate of 4 in 16 instead of 4 in 4: about half of the picks instead of four in five
        int picksAfter = picks(NotificationKind.NEW_PACK);
        // Out of 1000 picks, the count for NEW_PACK must drop by more than 150.
        assertTrue(picksBefore + " then " + picksAfter, picksAfter < picksBefore - 150);
    }

    /**
     * Counts how often chooseFeedbackType returns the kind in 1000 draws at Confidence NONE;
     * callers compare two such counts with a wide margin.
     */
    private int picks(NotificationKind kind) {
        int n = 0;
        for (int i = 0; i < 1000; i++) {
            if (ForYouFeedbackTracker.INSTANCE.chooseFeedbackType(context, ForYouTools.Suggestions.Confidence.NONE) == kind) n++;
        }
        return n;
    }
}
