/*
 * Tests how MainActivity turns the theme types into tabs. The types are fetched from the server
 * and saved in PreferencesManager, the saved copy is reused when a later launch can't reach the
 * server, and an error list with a retrying row appears when neither is at hand. DiyActivityTest
 * also uses serverDown to cut the network mid-test. tearDown clears what serverDown sets and
 * deletes the LocalDataCache file, so no test sees another's saved data.
 */
package com.cylalia.fantasy.app.ui;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import com.cylalia.fantasy.Host;
import com.cylalia.fantasy.R;
import com.cylalia.fantasy.app.PreferencesManager;
import com.cylalia.fantasy.app.cache.LocalDataCache;
import com.cylalia.fantasy.util.StoreUtil;
import com.google.android.material.tabs.TabLayout;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import stubs.server.StandInServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The catalogue's theme types as tabs, their saved copy, and the error list. */
@RunWith(RobolectricTestRunner.class)
@Config(sdk = 35)
public class MainActivityTest {

    /**
     * Expected titles in tab order, checked on both launches.
     */
    private static final List<String> TABS = Arrays.asList("推荐", "经典", "运动", "艺术");

    @Before
    public void setUp() throws Exception {
        Host.start();
    }

    @After
    public void tearDown() {
        StandInServer.stop();
        // Deletes the cached data file, so the next test starts without a saved copy.
        new File(StoreUtil.fileDir, LocalDataCache.DATA_CACHE_FILE_NAME).delete();
        // Clears the proxy serverDown points at, so later requests are no longer refused.
        System.clearProperty(StandInServer.PROXY_HOST_PROPERTY);
        System.clearProperty(StandInServer.PROXY_PORT_PROPERTY);
    }

    /** The server stops answering: requests through its old proxy port are refused. */
    public static void serverDown() {
        // Read before stop, while the server still has its port.
        int port = StandInServer.port();
        StandInServer.stop();
        System.setProperty(StandInServer.PROXY_HOST_PROPERTY, "127.0.0.1");
        System.setProperty(StandInServer.PROXY_PORT_PROPERTY, String.valueOf(port));
    }

    static List<String> tabs(MainActivity activity) {
        TabLayout tabLayout = activity.findViewById(R.id.tabs);
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < tabLayout.getTabCount(); i++) {
            // String.valueOf turns a missing title into "null" instead of throwing.
            titles.add(String.valueOf(tabLayout.getTabAt(i).getText()));
        }
        return titles;
    }

    @Test
    public void typesBecomeTabsAndTheSavedCopyIsReusedNextLaunch() {
        ActivityController<MainActivity> first = Robolectric.buildActivity(MainActivity.class).setup();
        assertTrue(Host.idleUntil(() -> tabs(first.get()).size() == 4, 10000));
        assertEquals(TABS, tabs(first.get()));
        // The pager opens on the second tab, index 1, not on the first.
        assertEquals(1, ((ViewPager) first.get().findViewById(R.id.viewpager)).getCurrentItem());
        // The types are saved once fetched; the second launch depends on this.
        assertTrue(PreferencesManager.getInstance().getThemeType().contains("运动"));
        // Destroyed, so the second launch has only the saved types to go on.
        first.pause().stop().destroy();

        // Next launch with the server unreachable: the saved copy builds the same tabs and the
        // failed request shows no error list.
        serverDown();
        MainActivity second = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertTrue(Host.idleUntil(() -> tabs(second).size() == 4, 10000));
        // Gives the failed request time to come back, so the checks below see the state after it.
        Host.idle(500);
        assertEquals(TABS, tabs(second));
        assertEquals(View.VISIBLE, second.findViewById(R.id.viewpager).getVisibility());
        // A failed request with a saved copy at hand leaves the error list hidden.
        assertEquals(View.GONE, second.findViewById(R.id.error_recyclerview).getVisibility());
    }

    /** No types and no saved copy: the error list tells no network from a failed request; a tap retries. */
    @Test
    public void noTypesAndNoSavedCopyShowErrorListThatRetriesOnTap() throws Exception {
        serverDown();
        ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        // Kept so it can be put back later in this test.
        NetworkInfo network = cm.getActiveNetworkInfo();
        // No active network, so the error row shows the no-network picture.
        shadowOf(cm).setActiveNetworkInfo(null);
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        RecyclerView errors = activity.findViewById(R.id.error_recyclerview);
        assertTrue(Host.idleUntil(() -> errors.getChildCount() == 1, 10000));
        assertEquals(View.GONE, activity.findViewById(R.id.viewpager).getVisibility());
        assertEquals(View.VISIBLE, errors.getVisibility());
        assertEquals(View.VISIBLE, errors.getChildAt(0).findViewById(R.id.imagev_no_net).getVisibility());
        assertEquals(View.GONE, errors.getChildAt(0).findViewById(R.id.imagev_no_data).getVisibility());
        // Nothing was fetched, so no types were saved.
        assertNull(PreferencesManager.getInstance().getThemeType());

        // Network back, server still down: the tap retries and the request fails.
        shadowOf(cm).setActiveNetworkInfo(network);
        // The tap retries; with a network but no server, the row switches to the no-data picture.
        errors.getChildAt(0).performClick();
        assertTrue(Host.idleUntil(() -> errors.getChildCount() == 1 && errors.getChildAt(0)
                .findViewById(R.id.imagev_no_data).getVisibility() == View.VISIBLE, 10000));
        assertEquals(View.GONE, errors.getChildAt(0).findViewById(R.id.imagev_no_net).getVisibility());

        // Server back: the tap loads the tabs.
        Host.start();
        errors.getChildAt(0).performClick();
        // With the server back, the retry fetches the types, saves them and hides the error list.
        assertTrue(Host.idleUntil(() -> tabs(activity).size() == 4, 10000));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.viewpager).getVisibility());
        assertEquals(View.GONE, errors.getVisibility());
        assertNotNull(PreferencesManager.getInstance().getThemeType());
    }
}
