/*
 * Tests WatchFaceListFragment for the first theme type. The first page loads when the list is
 * shown, further pages load on a scroll to the end, a pull-down reloads page 1, and every page
 * fetched is kept by type and page number in FantasyApplication.application.mDataCache and written
 * through LocalDataCache on exit. The static helpers find the fragment through MainActivity's
 * pager, read row ids from ThemeAdapter, scroll like a finger and check the footer; they are used
 * by other tests in this package too. MainActivityTest.serverDown and Host.start switch the server
 * off and on between steps.
 */
package com.cylalia.fantasy.app.ui.fragment;

import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.collection.ArrayMap;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import com.cylalia.fantasy.FantasyApplication;
import com.cylalia.fantasy.Host;
import com.cylalia.fantasy.R;
import com.cylalia.fantasy.app.adapter.ThemeAdapter;
import com.cylalia.fantasy.app.bean.ThemeList;
import com.cylalia.fantasy.app.cache.LocalDataCache;
import com.cylalia.fantasy.app.ui.MainActivity;
import com.cylalia.fantasy.app.ui.MainActivityTest;
import com.cylalia.fantasy.util.StoreUtil;
import com.google.gson.Gson;
import com.google.gson.JsonObject;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

import java.io.File;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import stubs.server.StandInServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** A face list per theme type, its paging and its per-type page cache. */
@RunWith(RobolectricTestRunner.class)
@Config(sdk = 35)
public class WatchFaceListFragmentTest {

    @Before
    public void setUp() throws Exception {
        Host.start();
        // StoreUtil's folder is fixed for the whole run: start each test as a fresh install.
        new File(StoreUtil.fileDir, LocalDataCache.DATA_CACHE_FILE_NAME).delete();
    }

    @After
    public void tearDown() {
        StandInServer.stop();
        new File(StoreUtil.fileDir, LocalDataCache.DATA_CACHE_FILE_NAME).delete();
        // System properties are shared by the whole JVM, so proxy settings left by a test are
        // cleared before the next one.
        System.clearProperty(StandInServer.PROXY_HOST_PROPERTY);
        System.clearProperty(StandInServer.PROXY_PORT_PROPERTY);
    }

    /** The list fragment of the first theme type ("经典", id 1: faces 1001-1008, 6 a page). */
    static WatchFaceListFragment firstTypeList(MainActivity activity) {
        ViewPager pager = activity.findViewById(R.id.viewpager);
        // The pager's adapter is only set once the catalogue has loaded, so it may still be null
        // just after setup.
        assertTrue(Host.idleUntil(() -> pager.getAdapter() != null, 10000));
        // Item 0 is the web tab (see WebviewFragmentTest), so the first theme type's list is item
        // 1.
        return (WatchFaceListFragment) ((FragmentPagerAdapter) pager.getAdapter()).getItem(1);
    }

    static RecyclerView list(WatchFaceListFragment fragment) {
        // The fragment's view is null until the fragment has been created and attached.
        assertTrue(Host.idleUntil(() -> fragment.getView() != null, 10000));
        return fragment.getView().findViewById(R.id.recyclerview);
    }

    static List<String> ids(RecyclerView list) {
        List<String> ids = new ArrayList<>();
        List<ThemeList.Info> datas = ((ThemeAdapter) list.getAdapter()).getDatas();
        // Before the first page arrives the adapter may have no data; an empty list is returned
        // then.
        if (datas != null) {
            for (ThemeList.Info info : datas) {
                ids.add(info.id);
            }
        }
        return ids;
    }

    /** Scrolls the list up a little and then down to its end, as a finger would. */
    static void scrollToEnd(RecyclerView list) {
        // Moving up first means the following scroll really changes position even when the list
        // already sits at its end, so the end is reached again.
        list.scrollBy(0, -50);
        Host.idle(50);
        list.scrollBy(0, 10000);
    }

    static boolean footerShowsEnd(RecyclerView list) {
        // The last adapter position is the footer row; it is null when that row is not laid out,
        // which counts as not showing the end.
        View end = list.getLayoutManager().findViewByPosition(list.getAdapter().getItemCount() - 1);
        return end != null && end.findViewById(R.id.imagev_list_footer).getVisibility() == View.VISIBLE;
    }

    @Test
    public void firstPageOnShowNextPageOnScrollPullRefreshesCacheWrittenOnExit() {
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        WatchFaceListFragment fragment = firstTypeList(controller.get());
        RecyclerView list = list(fragment);
        // One page holds 6 faces: 1001 to 1006.
        assertTrue(Host.idleUntil(() -> ids(list).size() == 6, 10000));
        assertEquals(Arrays.asList("1001", "1002", "1003", "1004", "1005", "1006"), ids(list));

        scrollToEnd(list);
        // Page 2 holds the remaining two, 1007 and 1008, for 8 rows in all.
        assertTrue(Host.idleUntil(() -> ids(list).size() == 8, 10000));
        assertEquals("1007", ids(list).get(6));

        list.scrollToPosition(0);
        Host.idle(100);
        View refreshLayout = fragment.getView().findViewById(R.id.refreshLayout);
        // The refresh layout's first child is its header, whose text reports the refresh state.
        TextView header = (TextView) ((ViewGroup) refreshLayout).getChildAt(0);
        WebviewFragmentTest.pullDown(refreshLayout);
        assertEquals("Refreshing...", header.getText().toString());
        assertTrue(Host.idleUntil(() -> "Refreshed".equals(header.getText().toString()), 10000));
        // A refresh goes back to page 1 only: 8 rows become 6.
        assertEquals(Arrays.asList("1001", "1002", "1003", "1004", "1005", "1006"), ids(list));

        // On exit the per-type page cache goes to the data cache file.
        controller.pause().stop().destroy();
        // The cache file is written in the background after destroy, so wait until it can be read.
        assertTrue(Host.idleUntil(() -> LocalDataCache.getLocalData(controller.get()) != null, 10000));
        JsonObject cache = new Gson().fromJson(LocalDataCache.getLocalData(controller.get()), JsonObject.class);
        // The cache is keyed by type id "1", then by page number, each value a ThemeList JSON
        // string: pages "1" and "2" here, starting with 1001 and 1007.
        JsonObject pages = cache.getAsJsonObject("1");
        assertEquals(2, pages.size());
        assertEquals("1001", new Gson().fromJson(pages.get("1").getAsString(), ThemeList.class).list.get(0).id);
        assertEquals("1007", new Gson().fromJson(pages.get("2").getAsString(), ThemeList.class).list.get(0).id);
    }
    /**
     * A page that failed to load is asked for again on the next scroll; after the last page
     * (totalpage) no more are asked for; a page past the last gets the server's no-data answer,
     * which leaves the list as it is and ends the paging.
     */
    @Test
    public void pagingRetriesAFailedPageAndStopsAtTheLastPage() throws Exception {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        WatchFaceListFragment fragment = firstTypeList(activity);
        RecyclerView list = list(fragment);
        assertTrue(Host.idleUntil(() -> ids(list).size() == 6, 10000));

        // With the server down, the request for page 2 fails and the list keeps its 6 rows.
        MainActivityTest.serverDown();
        scrollToEnd(list);
        Host.idle(300);
        assertEquals(6, ids(list).size());
        // Host.start brings the server back.
        Host.start();
        // The failed page is only asked for again on a scroll, so scroll up to 20 times, waiting
        // 500 ms after each, until all 8 rows are shown.
        for (int i = 0; i < 20 && ids(list).size() < 8; i++) {
            scrollToEnd(list);
            Host.idleUntil(() -> ids(list).size() == 8, 500);
        }
        assertEquals(Arrays.asList("1001", "1002", "1003", "1004", "1005", "1006", "1007", "1008"), ids(list));
        list.scrollToPosition(list.getAdapter().getItemCount() - 1);
        // Once the last page is loaded the footer shows the end marker.
        assertTrue(Host.idleUntil(() -> footerShowsEnd(list), 5000));

        // Page 2 of 2: scrolling on asks for nothing more.
        ArrayMap<String, String> pages = FantasyApplication.application.mDataCache.get("1");
        scrollToEnd(list);
        Host.idle(500);
        // totalpage is 2, so scrolling past page 2 asks for nothing and the map still holds pages
        // 1 and 2.
        assertEquals(2, pages.size());

        // A count saved when the catalogue had a third page lets the list ask for it.
        Field totalPage = WatchFaceListFragment.class.getDeclaredField("totalPage");
        totalPage.setAccessible(true);
        totalPage.setInt(fragment, 3);
        scrollToEnd(list);
        assertTrue(Host.idleUntil(() -> pages.get("3") != null, 10000));
        // The no-data answer carries header status 2; it is stored as page 3 but adds no rows.
        assertEquals(2, new JSONObject(pages.get("3")).getJSONObject("header").getInt("status"));
        assertEquals(8, ids(list).size());
        assertTrue(footerShowsEnd(list));
        scrollToEnd(list);
        Host.idle(500);
        // After that answer no page 4 is asked for: the map stays at 3 pages.
        assertEquals(3, pages.size());
    }

    /** The page cache written on exit is read on the next launch: offline, the list shows it. */
    @Test
    public void pageCacheWrittenOnExitIsShownOfflineOnNextLaunch() {
        ActivityController<MainActivity> first = Robolectric.buildActivity(MainActivity.class).setup();
        assertTrue(Host.idleUntil(() -> ids(list(firstTypeList(first.get()))).size() == 6, 10000));
        // Destroying the first activity is what writes the page cache file.
        first.pause().stop().destroy();
        assertTrue(Host.idleUntil(() -> LocalDataCache.getLocalData(first.get()) != null, 10000));

        MainActivityTest.serverDown();
        // Clearing the in-memory cache makes the second launch read the file.
        FantasyApplication.application.mDataCache = null;
        MainActivity second = Robolectric.buildActivity(MainActivity.class).setup().get();
        WatchFaceListFragment fragment = firstTypeList(second);
        RecyclerView list = list(fragment);
        assertTrue(Host.idleUntil(() -> ids(list).size() == 6, 10000));
        assertEquals(Arrays.asList("1001", "1002", "1003", "1004", "1005", "1006"), ids(list));
        // The failed network request keeps the cached rows on show.
        Host.idle(500);
        // The list and its parent stay visible after the network request fails, rather than being
        // swapped for an error view.
        assertEquals(View.VISIBLE, list.getVisibility());
        assertEquals(View.VISIBLE, ((View) list.getParent()).getVisibility());
    }
}
