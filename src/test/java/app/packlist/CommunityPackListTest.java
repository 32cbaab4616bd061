/*
 * Drives the home screen's Community tab through Robolectric with documents written to Firestore.
 * Helpers build "shared-links" and "shared-stickers" documents, open MainActivity and turn its
 * pager to the tab, click category chips, and read the list back by adapter view type: 0 is a pack
 * row, 2 an ad slot and any other a row of stickers. Loads finish off the main thread, so every
 * read first goes through waitFor, which idles the main looper and sleeps until a condition holds.
 * The tests cover paging, searches, blocked links, child-friendly filtering, the popup and For You
 * keywords.
 */
package app.packlist;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import alpha.draw.store.AppExecutors;
import alpha.draw.store.ChildFriendlyPrefs;
import alpha.draw.store.CommunityDao;
import alpha.sticker.firestore.FirestoreSharedLink;
import alpha.sticker.maker.ForYouTools;
import alpha.sticker.maker.MainActivity;
import alpha.sticker.maker.R;
import alpha.sticker.maker.fragments.MainPagerFragment;
import alpha.sticker.model.StickerPack;
import android.content.Context;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;
import androidx.viewpager2.widget.ViewPager2;
import app.drarevio.SharedListAdapter;
import com.google.android.gms.tasks.Task;
import community.BlockedLink;
import community.SearchEntry;
import com.google.firebase.Timestamp;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.firestore.FirebaseFirestore;
import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowNetwork;

/** The Community tab, on data put into the Firestore stand-in. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class CommunityPackListTest {

    /**
     * Each round runs the main looper's tasks for 50 ms of Robolectric's clock, then sleeps 20 ms
     * so background threads can deliver their results. Once System.currentTimeMillis is 30 seconds
     * past the start the wait fails, and an interrupt fails it as well.
     */
    public static void waitFor(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 30000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) throw new AssertionError("timed out");
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    /**
     * Task.getResult throws when the task failed, so a failed Firestore call fails the test here
     * instead of passing unnoticed.
     */
    public static <T> T await(Task<T> task) {
        waitFor(task::isComplete);
        return task.getResult();
    }

    /** A still WebP file of the app's own default sticker, as a file URL. */
    public static String webpUrl() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        // Each call creates a pack named "Source" and copies its "def_sticker1.webp" bytes into
        // the cache as "shared.webp". It returns that file's URI, which stickers and thumbnails
        // then load from; repeated calls overwrite the same file.
        StickerPack pack = AppExecutors.getInstance().createPack(context, "Source", "Me");
        File webp = new File(context.getCacheDir(), "shared.webp");
        try (FileOutputStream out = new FileOutputStream(webp)) {
            out.write(AppExecutors.getInstance().getStickerBytes(context, pack.identifier, "def_sticker1.webp"));
        }
        return webp.toURI().toString();
    }

    /**
     * The document sets every flag the listings are seen to filter on (listed, approved, approved
     * child-friendly), so it shows unless a test overrides one. The creation time adds rank
     * seconds to a fixed base, so a higher rank is also newer: rank 50 is 20 seconds newer than
     * rank 30. The 1500 downloads and 7 stickers are what the row shows as "1.5K" and "7
     * stickers".
     */
    public static Map<String, Object> link(String name, int rank, List<String> tags, List<String> thumbnails) {
        Map<String, Object> doc = new HashMap<>();
        doc.put("listed", true);
        doc.put("has-approved", true);
        doc.put("approved-child-friendly", true);
        doc.put("name", name);
        doc.put("publisher", "Ann");
        doc.put("downloads", 1500);
        doc.put("stickers-qty", 7);
        doc.put("rank", rank);
        doc.put("create-timestamp", new Timestamp(1700000000L + rank, 0));
        doc.put("random", 5);
        doc.put("quality", FirestoreSharedLink.Quality.NORMAL);
        doc.put("approved-tags", tags);
        doc.put("stickers-thumbnail-urls", thumbnails);
        return doc;
    }

    /** The device's network comes up: the registered network callbacks hear of it. */
    public static void networkUp(Context context) {
        ConnectivityManager connectivity = context.getSystemService(ConnectivityManager.class);
        // The wait holds until at least one callback is registered; each callback in the list is
        // then told that a network with id 1 is available, and callbacks registered after the loop
        // hear nothing.
        waitFor(() -> !shadowOf(connectivity).getNetworkCallbacks().isEmpty());
        for (ConnectivityManager.NetworkCallback callback : shadowOf(connectivity).getNetworkCallbacks()) {
            callback.onAvailable(ShadowNetwork.newInstance(1));
        }
    }

    /**
     * A shared-stickers document that is listed, child-friendly and at content level 0. "random"
     * is the field For You samples on, and "shared-link-id" ties the sticker to its pack's link.
     */
    static Map<String, Object> sticker(String name, String linkId, double rank, int random, List<String> tags, String url) {
        Map<String, Object> doc = new HashMap<>();
        doc.put("listed", true);
        doc.put("child-friendly", true);
        doc.put("min-content-level", 0);
        doc.put("rank-downloads", rank);
        doc.put("random", random);
        doc.put("shared-link-id", linkId);
        doc.put("name", name);
        doc.put("publisher", "Ann");
        doc.put("approved-tags", tags);
        doc.put("file-url", url);
        doc.put("image-file-name", name + ".webp");
        return doc;
    }

    /**
     * Blocks until the write completes, so the data is in place before any screen reads it.
     */
    static void put(String collection, String id, Map<String, Object> doc) {
        await(FirebaseFirestore.getInstance().collection(collection).document(id).set(doc));
    }

    /** Starts the app and turns to the Community tab. */
    static CommunityPackListFragment openTab() {
        return openTab(Robolectric.buildActivity(MainActivity.class).setup().visible().get());
    }

    /**
     * Idling first lets the activity lay out its pager, whose page 1 is the Community tab, turned
     * to without animation. ViewPager2 creates its pages later, so the wait searches
     * MainPagerFragment's child fragments until the tab fragment has a view. The one-slot array
     * carries the result out of the lambda, which can only capture effectively final locals.
     */
    public static CommunityPackListFragment openTab(MainActivity activity) {
        shadowOf(Looper.getMainLooper()).idle();
        ViewPager2 pager = activity.findViewById(R.id.pager);
        pager.setCurrentItem(1, false);
        MainPagerFragment main = (MainPagerFragment) activity.getSupportFragmentManager().findFragmentById(R.id.container);
        CommunityPackListFragment[] tab = new CommunityPackListFragment[1];
        waitFor(() -> {
            for (Fragment f : main.getChildFragmentManager().getFragments()) {
                if (f instanceof CommunityPackListFragment && f.getView() != null) tab[0] = (CommunityPackListFragment) f;
            }
            return tab[0] != null;
        });
        return tab[0];
    }

    static RecyclerView list(CommunityPackListFragment tab) {
        return tab.getView().findViewById(R.id.sticker_pack_list2);
    }

    /** The entries of the list less the ad slots, once no load is running. */
    static List<Object> entries(CommunityPackListFragment tab) {
        // Both progress bars must be hidden before the adapter is read. Type 2, the ad slot, is
        // skipped; 0 becomes "link" and any other type becomes "pair".
        waitFor(() -> tab.getView().findViewById(R.id.progressBar7).getVisibility() != View.VISIBLE
                && tab.getView().findViewById(R.id.progressBar6).getVisibility() != View.VISIBLE);
        SharedListAdapter adapter = (SharedListAdapter) list(tab).getAdapter();
        List<Object> entries = new ArrayList<>();
        for (int i = 0; i < adapter.getItemCount(); i++) {
            if (adapter.getItemViewType(i) != 2) entries.add(adapter.getItemViewType(i) == 0 ? "link" : "pair");
        }
        return entries;
    }

    /**
     * Goes through entries, so it also waits for loading before counting the pack rows.
     */
    static long links(CommunityPackListFragment tab) {
        return entries(tab).stream().filter("link"::equals).count();
    }

    /** The title shown at an adapter position, scrolled into view. */
    static String title(CommunityPackListFragment tab, int position) {
        // A view holder exists only for a laid-out row, so the row is scrolled to and the looper
        // idled before the holder is looked up.
        RecyclerView list = list(tab);
        list.scrollToPosition(position);
        shadowOf(Looper.getMainLooper()).idle();
        return ((TextView) list.findViewHolderForAdapterPosition(position).itemView
                .findViewById(R.id.sticker_pack_title)).getText().toString();
    }

    /** A user's swipe calls the refresh listener (setRefreshing alone does not), so it is called as the swipe would. */
    static void swipe(CommunityPackListFragment tab) throws Exception {
        SwipeRefreshLayout swipe = tab.getView().findViewById(R.id.swipeRefreshLayout);
        // The listener sits in SwipeRefreshLayout's private field "mListener" and is read by
        // reflection, so this depends on that field name in the library.
        java.lang.reflect.Field listener = SwipeRefreshLayout.class.getDeclaredField("mListener");
        listener.setAccessible(true);
        ((SwipeRefreshLayout.OnRefreshListener) listener.get(swipe)).onRefresh();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The titles of the link rows, in list order. */
    static List<String> titles(CommunityPackListFragment tab) {
        // entries is called only for its wait. Each pack row is then scrolled into view by title
        // and read, in adapter order.
        entries(tab);
        SharedListAdapter adapter = (SharedListAdapter) list(tab).getAdapter();
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < adapter.getItemCount(); i++) {
            if (adapter.getItemViewType(i) == 0) titles.add(title(tab, i));
        }
        return titles;
    }

    /**
     * Idling runs the click's work on the main thread; any load it starts is awaited later by
     * entries or links.
     */
    static void check(CommunityPackListFragment tab, int chipId) {
        tab.getView().findViewById(chipId).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void browsesApprovedListedPacksByCategoryTwentyAtATimeAndStickersTwoToARow() throws Exception {
        String url = webpUrl();
        // six thumbnails: a row shows up to five
        List<String> six = Collections.nCopies(6, url);
        // Ranked 100, "Top cats" leads All. "Unapproved" (99) and "Unlisted" (98) outrank every
        // page pack, so seeing "Pack 50" right after "Top cats" shows that both were left out.
        put("shared-links", "top", link("Top cats", 100, Arrays.asList("cats"), six));
        Map<String, Object> unapproved = link("Unapproved", 99, Arrays.asList("cats"), six);
        unapproved.put("has-approved", false);
        put("shared-links", "unapproved", unapproved);
        Map<String, Object> unlisted = link("Unlisted", 98, Arrays.asList("cats"), six);
        unlisted.put("listed", false);
        put("shared-links", "unlisted", unlisted);
        // Ranks run from 50 down to 30, one pack each, so with "Top cats" there are 22 packs to
        // list. The first page of 20 holds "Top cats" and "Pack 50" to "Pack 32", and the second
        // page adds "Pack 31" and "Pack 30".
        for (int i = 0; i < 21; i++) {
            put("shared-links", "page" + i, link("Pack " + (50 - i), 50 - i, Arrays.asList("misc"), Arrays.asList(url)));
        }
        // For You samples stickers on a random bound on "random": two lie below any bound, two above
        put("shared-stickers", "s1", sticker("one", "top", 3.5, 0, Arrays.asList("cats"), url));
        put("shared-stickers", "s2", sticker("two", "top", 3.5, 0, Arrays.asList("cats"), url));
        put("shared-stickers", "s3", sticker("three", "top", 3.5, Integer.MAX_VALUE - 1, Arrays.asList("cats"), url));
        put("shared-stickers", "s4", sticker("four", "top", 3.5, Integer.MAX_VALUE - 1, Arrays.asList("cats"), url));

        CommunityPackListFragment tab = openTab();
        // By the time the tab is open, a Firebase user is signed in.
        assertNotNull(FirebaseAuth.getInstance().getCurrentUser());

        // For You (the first chip) lists stickers, two to a row
        List<Object> forYou = entries(tab);
        // The sample depends on the bound drawn, so the number of rows is checked as a range, and
        // every row must be a sticker row.
        assertTrue(forYou.size() == 1 || forYou.size() == 2);
        assertEquals(Collections.nCopies(forYou.size(), "pair"), forYou);
        RecyclerView list = list(tab);
        // An ad slot may take position 0, in which case the first sticker row is at 1.
        int pairAt = ((SharedListAdapter) list.getAdapter()).getItemViewType(0) == 2 ? 1 : 0;
        RecyclerView.ViewHolder row = list.findViewHolderForAdapterPosition(pairAt);
        assertEquals(View.VISIBLE, row.itemView.findViewById(R.id.cl_first).getVisibility());
        // Both halves being visible means the row holds two stickers.
        assertEquals(View.VISIBLE, row.itemView.findViewById(R.id.cl_second).getVisibility());

        // All: the approved, listed packs by rank, twenty at a time
        check(tab, R.id.chip_word);
        assertEquals(20, links(tab));
        SharedListAdapter adapter = (SharedListAdapter) list.getAdapter();
        // an unpaid user gets an ad slot every 12 entries; the ad services never fill, so the slot closes
        assertEquals(2, adapter.getItemViewType(0));
        waitFor(() -> list.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.ad_container).getVisibility() == View.GONE);
        // The ad slot takes position 0, so the first pack row is at position 1.
        int first = 1;
        assertEquals("Top cats", title(tab, first));
        assertEquals("Pack 50", title(tab, first + 1));
        View item = list.findViewHolderForAdapterPosition(first).itemView;
        assertEquals("Ann", ((TextView) item.findViewById(R.id.sticker_pack_publisher)).getText().toString());
        // The document's 1500 downloads are shortened to "1.5K".
        assertEquals("1.5K", ((TextView) item.findViewById(R.id.tv_downloads)).getText().toString());
        assertEquals("7 stickers", ((TextView) item.findViewById(R.id.tv_stickers_qty_label)).getText().toString());
        LinearLayout previews = item.findViewById(R.id.sticker_packs_list_item_image_list);
        for (int i = 0; i < 5; i++) assertEquals(View.VISIBLE, previews.getChildAt(i).getVisibility());

        // scrolling to the end fetches the next page
        list.scrollToPosition(adapter.getItemCount() - 1);
        shadowOf(Looper.getMainLooper()).idle();
        // 20 + 2 = 22 pack rows once the second page has arrived, and the last row is then the
        // lowest-ranked "Pack 30".
        waitFor(() -> links(tab) == 22);
        assertEquals("Pack 30", title(tab, adapter.getItemCount() - 1));

        // swipe to refresh (a pull at the top of the list) starts over with the first page
        list.scrollToPosition(0);
        shadowOf(Looper.getMainLooper()).idle();
        // The swipe reloads only the first page, so the count goes back from 22 to 20.
        swipe(tab);
        waitFor(() -> links(tab) == 20);

        // Country lists the packs tagged with the user's country
        String country = app.ads.CountryDetector.INSTANCE.detectCountryIso(tab.requireContext(), java.util.Locale.US.getCountry());
        // Locale.US's country is passed as the default for detection. "Local" is the only pack
        // carrying the detected country as a tag, so it is the single pack listed.
        put("shared-links", "local", link("Local", 1, Arrays.asList(country), Collections.emptyList()));
        check(tab, R.id.chip_country);
        assertEquals(1, links(tab));
        assertEquals("Local", title(tab, first));

        // Latest keeps only NORMAL and HIGH quality packs
        put("shared-links", "top", withQuality(link("Top cats", 100, Arrays.asList("cats"), six), FirestoreSharedLink.Quality.LOW));
        // With "top" rewritten as LOW, 22 NORMAL packs remain ("Pack 50" to "Pack 30", and
        // "Local"). The page of 20 starts with "Pack 50", which has the newest creation time among
        // them.
        check(tab, R.id.chip_latest);
        assertEquals(20, links(tab));
        assertEquals("Pack 50", title(tab, first));
    }

    @Test
    public void randomWithTheNetworkUpStopsLoadingOnceEveryStickerWasSeen() throws Exception {
        String url = webpUrl();
        // one sticker below any random bound and one above, so every sampled slice holds one of them
        put("shared-stickers", "low", sticker("one", "top", 3.5, 0, Arrays.asList("cats"), url));
        put("shared-stickers", "high", sticker("two", "top", 3.5, Integer.MAX_VALUE - 1, Arrays.asList("cats"), url));
        CommunityPackListFragment tab = openTab();
        // Announced before any chip is clicked, so the loads the chips start run with the network
        // up.
        networkUp(tab.requireContext());
        // All has no packs here; Random then fills the emptied list
        check(tab, R.id.chip_word);
        assertEquals(0, links(tab));
        check(tab, R.id.chip_random);
        // the list asks for further pages as its end shows; a page of seen stickers ends the loading
        List<Object> random = entries(tab);
        // Only one or two sticker rows are allowed for the two stickers, so a list that kept
        // loading and appending them again would fail here.
        assertTrue(random.size() == 1 || random.size() == 2);
    }

    @Test
    public void aWordSearchMatchesApprovedTagsByRelevanceATagSearchCustomTagsAndClearingReturnsToTheCategory() throws Exception {
        // Ranks 90, 10, 80 and 5: with no search, All lists all four with "Morning tea" first.
        put("shared-links", "tea", link("Morning tea", 90, Arrays.asList("morning", "tea"), Collections.emptyList()));
        put("shared-links", "good", link("Good morning cats", 10, Arrays.asList("good", "morning", "good_morning"), Collections.emptyList()));
        put("shared-links", "cats", link("Cats", 80, Arrays.asList("cats"), Collections.emptyList()));
        Map<String, Object> custom = link("Custom", 5, Arrays.asList("misc"), Collections.emptyList());
        custom.put("custom-tags", Arrays.asList("mytag"));
        put("shared-links", "custom", custom);

        // The controller is kept so that search intents can be delivered to the running activity
        // through newIntent.
        org.robolectric.android.controller.ActivityController<MainActivity> controller =
                Robolectric.buildActivity(MainActivity.class).setup().visible();
        CommunityPackListFragment tab = openTab(controller.get());
        check(tab, R.id.chip_word);
        assertEquals(4, links(tab));

        // the search box sends ACTION_SEARCH to the activity, which hands the query to the tab
        controller.newIntent(new android.content.Intent(android.content.Intent.ACTION_SEARCH)
                .putExtra(android.app.SearchManager.QUERY, "good morning"));
        shadowOf(Looper.getMainLooper()).idle();
        // "Morning tea" (morning, tea) and "Good morning cats" (good, morning, good_morning)
        // match. "Cats" and "Custom" share no word with the query.
        assertEquals(2, links(tab));
        int first = ((SharedListAdapter) list(tab).getAdapter()).getItemViewType(0) == 2 ? 1 : 0;
        // both words in order in the name outrank one word, whatever the packs' ranks
        assertEquals("Good morning cats", title(tab, first));
        assertEquals("Morning tea", title(tab, first + 1));
        com.google.android.material.chip.Chip chip = tab.getView().findViewById(R.id.chip_search);
        // While the search is active, the query chip shows the query and its group is visible.
        assertEquals("good morning", chip.getText().toString());
        assertEquals(View.VISIBLE, tab.getView().findViewById(R.id.chipGroup_search).getVisibility());

        // "#tag" matches the custom tags only
        controller.newIntent(new android.content.Intent(android.content.Intent.ACTION_SEARCH)
                .putExtra(android.app.SearchManager.QUERY, "#mytag"));
        shadowOf(Looper.getMainLooper()).idle();
        // "mytag" appears only in Custom's "custom-tags", not in any approved tags.
        assertEquals(1, links(tab));
        assertEquals("Custom", title(tab, first));

        // closing the search chip goes back to the category
        chip.performCloseIconClick();
        shadowOf(Looper.getMainLooper()).idle();
        // Back in All, the four packs return in rank order with "Morning tea" (90) first, and the
        // category tags show again.
        assertEquals(4, links(tab));
        assertEquals(View.VISIBLE, tab.getView().findViewById(R.id.cg_tags_container).getVisibility());
        assertEquals("Morning tea", title(tab, first));
    }

    @Test
    public void linksBlockedInTheLast90DaysDoNotShowAndAnUnblockedOneShowsAgain() throws Exception {
        put("shared-links", "shown", link("Shown", 30, Arrays.asList("misc"), Collections.emptyList()));
        put("shared-links", "recent", link("Blocked lately", 20, Arrays.asList("misc"), Collections.emptyList()));
        put("shared-links", "old", link("Blocked long ago", 10, Arrays.asList("misc"), Collections.emptyList()));
        CommunityDao dao = new CommunityDao(RuntimeEnvironment.getApplication());
        dao.openWritableDatabase();
        // Blocked 10 and 100 days ago: only the first falls inside the 90-day window.
        dao.blockLink(blocked("recent", 10));
        dao.blockLink(blocked("old", 100));

        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().visible().get();
        CommunityPackListFragment tab = openTab(activity);
        check(tab, R.id.chip_word);
        // "Shown" (30) and "Blocked long ago" (10) remain in rank order; "Blocked lately" (20)
        // would otherwise sit between them.
        assertEquals(2, links(tab));
        int first = ((SharedListAdapter) list(tab).getAdapter()).getItemViewType(0) == 2 ? 1 : 0;
        assertEquals("Shown", title(tab, first));
        assertEquals("Blocked long ago", title(tab, first + 1));

        // unblocked in the settings: the settings screen tells the home screen its list changed
        dao.removeBlockedLink("recent");
        // The block is removed in the database, then the settings screen is opened from the menu
        // and its result, flagged "is-blocked-packs-dirty", is handed back as the system would.
        assertTrue(shadowOf(activity).clickMenuItem(R.id.action_settings));
        android.content.Intent settings = shadowOf(activity).getNextStartedActivity();
        shadowOf(activity).receiveResult(settings, android.app.Activity.RESULT_OK,
                new android.content.Intent().putExtra("is-blocked-packs-dirty", true));
        shadowOf(Looper.getMainLooper()).idle();
        // After the reload, "Blocked lately" (20) takes its rank place after "Shown" (30).
        assertEquals(3, links(tab));
        assertEquals("Blocked lately", title(tab, first + 1));
    }

    @Test
    public void aWordSubmittedInThePopupsOrTheTabsSearchBoxListsTheMatchingPacks() throws Exception {
        put("shared-links", "walrus", withPack(link("Walrus", 90, Arrays.asList("walrus"), Collections.emptyList()), "p1"));
        put("shared-links", "quokka", withPack(link("Quokka", 80, Arrays.asList("quokka"), Collections.emptyList()), "p2"));
        org.robolectric.android.controller.ActivityController<MainActivity> controller =
                Robolectric.buildActivity(MainActivity.class).setup().visible();
        CommunityPackListFragment tab = openTab(controller.get());
        check(tab, R.id.chip_word);
        assertEquals(2, links(tab));
        int first = ((SharedListAdapter) list(tab).getAdapter()).getItemViewType(0) == 2 ? 1 : 0;

        // the toolbar search of a tapped pack's popup
        title(tab, first);
        // The title call above is made for its scroll, so the row has a view holder to click.
        list(tab).findViewHolderForAdapterPosition(first).itemView.performClick();
        shadowOf(Looper.getMainLooper()).idle();
        android.view.MenuItem item = ((androidx.appcompat.widget.Toolbar) shadowOf(RuntimeEnvironment.getApplication())
                .getLatestPopupWindow().getContentView().findViewById(R.id.toolbar)).getMenu().findItem(R.id.action_search);
        // Expanding the action view shows the SearchView; setQuery with submit set to true sends
        // the query as a search.
        item.expandActionView();
        ((androidx.appcompat.widget.SearchView) item.getActionView()).setQuery("quokka", true);
        // Only "Quokka" carries the tag "quokka", so a single pack row remains.
        submitted(controller);
        assertEquals(Collections.singletonList("Quokka"), titles(tab));

        // the tab's own search box, opened from the query chip
        tab.getView().findViewById(R.id.chip_search).performClick();
        // One second of the main looper's clock lets delayed main-thread work run before the query
        // is set.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        ((android.widget.SearchView) tab.getView().findViewById(R.id.searchView)).setQuery("walrus", true);
        submitted(controller);
        assertEquals(Collections.singletonList("Walrus"), titles(tab));
    }

    /** The search the box started comes back to the home screen (singleTop), as the system delivers it. */
    static void submitted(org.robolectric.android.controller.ActivityController<MainActivity> controller) {
        // Robolectric records started activities instead of starting them, so the test takes the
        // intent, checks that it is a search aimed at MainActivity, and hands it back through
        // newIntent.
        android.content.Intent search = shadowOf(controller.get()).getNextStartedActivity();
        assertEquals(android.content.Intent.ACTION_SEARCH, search.getAction());
        assertEquals(MainActivity.class.getName(), search.getComponent().getClassName());
        controller.newIntent(search);
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void aChildFriendlyChangeInTheSettingsShowsInTheListOnceTheyClose() throws Exception {
        put("shared-links", "kid", link("Kid", 90, Arrays.asList("misc"), Collections.emptyList()));
        // "Grown" lacks child-friendly approval and sits at content level 0.
        put("shared-links", "grown", grown("Grown", 80, 0));
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().visible().get();
        CommunityPackListFragment tab = openTab(activity);
        check(tab, R.id.chip_word);
        // Both packs show, so child-friendly is off at the start of this test.
        assertEquals(Arrays.asList("Kid", "Grown"), titles(tab));

        flipChildFriendly(activity);
        // The first flip turns child-friendly on and hides "Grown"; the second turns it off again.
        assertEquals(Collections.singletonList("Kid"), titles(tab));
        flipChildFriendly(activity);
        assertEquals(Arrays.asList("Kid", "Grown"), titles(tab));
    }

    /** Opens the settings from the home menu, flips the child-friendly switch and closes them. */
    static void flipChildFriendly(MainActivity activity) {
        assertTrue(shadowOf(activity).clickMenuItem(R.id.action_settings));
        android.content.Intent open = shadowOf(activity).getNextStartedActivity();
        // The intent the menu started is launched here by hand, since Robolectric only records it.
        alpha.sticker.maker.SettingsActivity settings = Robolectric.buildActivity(alpha.sticker.maker.SettingsActivity.class, open).setup().get();
        ((androidx.preference.PreferenceFragmentCompat) settings.getSupportFragmentManager().findFragmentById(R.id.settings))
                .findPreference("child-friendly").performClick();
        settings.finish();
        // The settings screen's own result code and intent are passed back, so the home screen
        // reacts as it would when the screen closes.
        shadowOf(activity).receiveResult(open, shadowOf(settings).getResultCode(), shadowOf(settings).getResultIntent());
        shadowOf(Looper.getMainLooper()).idle();
    }

    static BlockedLink blocked(String linkId, int daysAgo) {
        BlockedLink blocked = new BlockedLink();
        blocked.sharedLinkId = linkId;
        // The L makes the product a long: 100 days is 8,640,000,000 ms, beyond the range of an
        // int.
        blocked.blockedDate = new java.util.Date(System.currentTimeMillis() - daysAgo * 86400000L);
        return blocked;
    }

    @Test
    public void tappingAPackOrAStickerOpensTheCommunityPopupAtIt() throws Exception {
        String url = webpUrl();
        // Both links are tagged "cats", and both stickers belong to pack p1 of "First".
        put("shared-links", "first", withPack(link("First", 30, Arrays.asList("cats"), Collections.emptyList()), "p1"));
        put("shared-links", "second", withPack(link("Second", 20, Arrays.asList("cats"), Collections.emptyList()), "p2"));
        put("shared-stickers", "s1", inPack(sticker("one", "first", 3.5, 1, Arrays.asList("cats"), url), "p1", "one"));
        put("shared-stickers", "s2", inPack(sticker("two", "first", 2.5, 1, Arrays.asList("cats"), url), "p1", "two"));
        CommunityPackListFragment tab = openTab();
        check(tab, R.id.chip_word);
        assertEquals(2, links(tab));
        int first = ((SharedListAdapter) list(tab).getAdapter()).getItemViewType(0) == 2 ? 1 : 0;

        title(tab, first + 1);
        list(tab).findViewHolderForAdapterPosition(first + 1).itemView.performClick();
        shadowOf(Looper.getMainLooper()).idle();
        android.widget.PopupWindow popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        assertTrue(popup.isShowing());
        ViewPager2 pages = popup.getContentView().findViewById(R.id.view_pager);
        // The popup opens at the tapped row: its page index equals the row's adapter position,
        // with the ad slot counted.
        assertEquals(first + 1, pages.getCurrentItem());
        // The popup's toolbar is titled with the category, All.
        assertEquals(tab.getString(R.string.community_all),
                ((androidx.appcompat.widget.Toolbar) popup.getContentView().findViewById(R.id.toolbar)).getTitle().toString());
        popup.dismiss();

        // a word search lists the stickers, and the second sticker of a row opens the popup at it
        tab.setSearchQuery("cats");
        // The query is set directly on the fragment, and idling runs the search it starts.
        shadowOf(Looper.getMainLooper()).idle();
        entries(tab);
        SharedListAdapter adapter = (SharedListAdapter) list(tab).getAdapter();
        // Type 3 is a sticker row, and the loop stops at the first one.
        int pair = 0;
        while (adapter.getItemViewType(pair) != 3) pair++;
        list(tab).scrollToPosition(pair);
        shadowOf(Looper.getMainLooper()).idle();
        list(tab).findViewHolderForAdapterPosition(pair).itemView.findViewById(R.id.cl_second).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        assertTrue(popup.isShowing());
        pages = popup.getContentView().findViewById(R.id.view_pager);
        // the pages hold every entry, the two stickers of a row one after the other: the second sticker's page
        assertEquals(pair + 1, pages.getCurrentItem());
    }

    /** The link's pack document, which the popup's page reads. */
    public static Map<String, Object> withPack(Map<String, Object> doc, String packId) {
        com.google.firebase.firestore.DocumentReference pack =
                FirebaseFirestore.getInstance().collection("shared-sticker-packs").document(packId);
        doc.put("shared-sticker-pack", pack);
        doc.put("approved-shared-sticker-pack", pack);
        return doc;
    }

    /**
     * The sticker points at its pack and at the sticker document under the pack's "stickers"
     * collection.
     */
    static Map<String, Object> inPack(Map<String, Object> doc, String packId, String stickerId) {
        com.google.firebase.firestore.DocumentReference pack =
                FirebaseFirestore.getInstance().collection("shared-sticker-packs").document(packId);
        doc.put("shared-sticker-pack", pack);
        doc.put("sticker", pack.collection("stickers").document(stickerId));
        return doc;
    }

    @Test
    public void forYouKeywordsComeFromTheUsersPacksAndSearchesAndTheirNumberSetsTheConfidence() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        // The pack name and the "#okapi" search both have to come back as keywords, lower-cased
        // and without the "#".
        AppExecutors.getInstance().createPack(context, "Zebra stripes", "Me");
        CommunityDao dao = new CommunityDao(context);
        dao.openWritableDatabase();
        dao.addSearchHistory(new SearchEntry("#okapi", 7, new java.util.Date()), false);
        ForYouTools.Suggestions suggestions = ForYouTools.INSTANCE.buildKeywordSuggestions(context, 1000, false);
        assertTrue(suggestions.getKeywords().contains("zebra stripes"));
        assertTrue(suggestions.getKeywords().contains("okapi"));

        // 400 distinct keywords or more make the confidence HIGH (below 20 NONE, below 80 LOW, below 400 MEDIUM)
        for (int i = 0; i < 400; i++) {
            // Each entry is distinct, "word0" to "word399", with its own date, so 400 new keywords
            // are added.
            dao.addSearchHistory(new SearchEntry("word" + i, 7, new java.util.Date(i)), false);
        }
        // The confidence is cached, so its time is cleared to force a fresh computation.
        expireConfidence();
        assertEquals(ForYouTools.Suggestions.Confidence.HIGH, ForYouTools.INSTANCE.getConfidence(context));
        // the level is kept for its lifetime (two hours for HIGH): fewer searches don't lower it yet
        dao.trimHistory(7);
        // trimHistory cuts the search history back, but the cached HIGH stands until its time is
        // cleared.
        assertEquals(ForYouTools.Suggestions.Confidence.HIGH, ForYouTools.INSTANCE.getConfidence(context));
        expireConfidence();
        assertTrue(ForYouTools.INSTANCE.getConfidence(context) != ForYouTools.Suggestions.Confidence.HIGH);
    }

    /** Ends the cached confidence's lifetime, as time passing would. */
    static void expireConfidence() throws Exception {
        // confidenceTime is static, so set takes a null target. A null time makes the next
        // getConfidence compute the level afresh, which the assertions rely on.
        java.lang.reflect.Field time = ForYouTools.class.getDeclaredField("confidenceTime");
        time.setAccessible(true);
        time.set(null, null);
    }

    @Test
    public void childFriendlyShowsOnlyChildFriendlyPacksAndTheContentLevelHoldsTheOthersBack() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        List<String> kids = new ArrayList<>();
        // Kid 1 to Kid 12 get ranks 90 down to 79, and Kid 13 gets 45, which places it between
        // "Grown 2" (50) and "Grown 3" (40) by rank.
        for (int i = 1; i <= 13; i++) {
            put("shared-links", "kid" + i, link("Kid " + i, i <= 12 ? 91 - i : 45, Arrays.asList("misc"), Collections.emptyList()));
            kids.add("Kid " + i);
        }
        put("shared-links", "g1", grown("Grown 1", 100, 0));
        put("shared-links", "g2", grown("Grown 2", 50, 3));
        put("shared-links", "g3", grown("Grown 3", 40, 4));
        // commit writes synchronously, so the tab already reads child-friendly as on when it
        // opens.
        context.getSharedPreferences("alpha.sticker.maker", Context.MODE_PRIVATE).edit().putBoolean("child-friendly", true).commit();

        CommunityPackListFragment tab = openTab();
        check(tab, R.id.chip_word);
        // With child-friendly on, only the Kid packs show, in rank order; every Grown pack is
        // hidden whatever its rank.
        assertEquals(kids, titles(tab));

        // child-friendly off, six reports (the third content level): a pack rated for at most that
        // level is held back until 8 entries stand before it, the next one until 5 more do; one
        // rated above the level never shows
        app.ads.PixelStore2.SharedPrefsPixelStore reports = app.ads.PixelStore2.SharedPrefsPixelStore.Companion
                .provide(context, app.ads.PixelStore2.PixelStoreType.CHILD_FRIENDLY);
        try {
            context.getSharedPreferences("alpha.sticker.maker", Context.MODE_PRIVATE).edit().putBoolean("child-friendly", false).commit();
            // The six calls raise the content level to the third-report level that heldBack checks
            // first.
            for (int i = 0; i < 6; i++) ChildFriendlyPrefs.setChildFriendly(context, true);
            heldBack(tab, kids);
        } finally {
            // the pixel store outlives the test's application: the next tests start without reports
            reports.removePixel(ChildFriendlyPrefs.COMMUNITY_CONTENT_LEVEL);
        }
    }

    static void heldBack(CommunityPackListFragment tab, List<String> kids) throws Exception {
        // The level is confirmed before the list is reloaded from the top by a swipe.
        assertEquals(ChildFriendlyPrefs.LEVEL_THIRD_REPORT, ChildFriendlyPrefs.getContentLevel(tab.requireContext()));
        list(tab).scrollToPosition(0);
        swipe(tab);
        // Tracing the rule: "Grown 1" (100) would lead, but it waits behind the ad slot and Kid 1
        // to Kid 7, eight entries. "Grown 2" (rated 3) then waits five more, Kid 8 to Kid 12, and
        // by rank still comes before Kid 13 (45). "Grown 3" (rated 4) is above the level and never
        // appears.
        List<String> expected = new ArrayList<>(kids.subList(0, 7));
        expected.add("Grown 1");
        expected.addAll(kids.subList(7, 12));
        expected.add("Grown 2");
        expected.add("Kid 13");
        assertEquals(expected, titles(tab));
        SharedListAdapter adapter = (SharedListAdapter) list(tab).getAdapter();
        // Skips non-pack rows and other titles; each title call scrolls its row into view.
        int grown1 = 0;
        while (adapter.getItemViewType(grown1) != 0 || !title(tab, grown1).equals("Grown 1")) grown1++;
        // the ad slot at 0 counts: "Grown 1" stands at 8
        assertEquals(8, grown1);
    }

    /**
     * A link with child-friendly approval withdrawn and the given minimum content level, otherwise
     * as link builds it.
     */
    static Map<String, Object> grown(String name, int rank, int minContentLevel) {
        Map<String, Object> doc = link(name, rank, Arrays.asList("misc"), Collections.emptyList());
        doc.put("approved-child-friendly", false);
        doc.put("min-content-level", minContentLevel);
        return doc;
    }

    /**
     * Overwrites the NORMAL quality that link sets.
     */
    static Map<String, Object> withQuality(Map<String, Object> doc, int quality) {
        doc.put("quality", quality);
        return doc;
    }
}
