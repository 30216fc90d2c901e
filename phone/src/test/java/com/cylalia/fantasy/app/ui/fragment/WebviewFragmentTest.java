/*
 * Checks WebviewFragment, the first page of MainActivity's pager: it loads the address the server
 * gives, and a pull-down on its refresh layout loads it again, with the header going from
 * "Refreshing..." to "Refreshed", or to "Refresh failed" when the server is down. Page loads are
 * driven through ShadowWebView and by calling the WebViewClient's onPageFinished by hand. pullDown
 * also serves WatchFaceListFragmentTest for its own refresh layout.
 */
package com.cylalia.fantasy.app.ui.fragment;

import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.cylalia.fantasy.Host;
import com.cylalia.fantasy.R;
import com.cylalia.fantasy.app.ui.MainActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowWebView;

import stubs.server.StandInServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The web tab loads the page address the server gives; pull to refresh fetches it again. */
@RunWith(RobolectricTestRunner.class)
@Config(sdk = 35)
public class WebviewFragmentTest {

    /**
     * The address the server's answer is expected to name for the web tab.
     */
    private static final String PAGE = "http://www.watchfaces.example/web/index.html";

    @Before
    public void setUp() throws Exception {
        Host.start();
    }

    @After
    public void tearDown() {
        StandInServer.stop();
    }

    /** Drags down across the view, far enough for the refresh layout to begin refreshing. */
    static void pullDown(View view) {
        // All five events share the same down time t and are 20 ms apart, forming one gesture.
        long t = SystemClock.uptimeMillis();
        // The drag runs down the view's horizontal centre.
        float x = view.getWidth() / 2f;
        // The finger goes from y 10 to 600, 590 px in all; the last move and the UP are at the
        // same y, so it is released where it stopped.
        float[] ys = {10, 60, 300, 600, 600};
        int[] actions = {MotionEvent.ACTION_DOWN, MotionEvent.ACTION_MOVE, MotionEvent.ACTION_MOVE,
                MotionEvent.ACTION_MOVE, MotionEvent.ACTION_UP};
        for (int i = 0; i < ys.length; i++) {
            MotionEvent event = MotionEvent.obtain(t, t + i * 20, actions[i], x, ys[i], 0);
            view.dispatchTouchEvent(event);
            // Each event is returned to MotionEvent's pool once it has been dispatched.
            event.recycle();
        }
    }

    @Test
    public void loadsTheServersPageAndPullToRefreshFetchesItAgain() throws Exception {
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity activity = controller.get();
        ViewPager pager = activity.findViewById(R.id.viewpager);
        assertTrue(Host.idleUntil(() -> pager.getAdapter() != null, 10000));
        Fragment fragment = ((FragmentPagerAdapter) pager.getAdapter()).getItem(0);
        assertTrue(fragment instanceof WebviewFragment);
        assertTrue(Host.idleUntil(() -> fragment.getView() != null, 10000));
        WebView webView = fragment.getView().findViewById(R.id.webview);
        ShadowWebView shadow = shadowOf(webView);
        // From now on ShadowWebView runs the client's success callbacks on each load, so a page
        // fetched again can finish and end the refresh.
        shadow.performSuccessfulPageLoadClientCallbacks();

        assertTrue(Host.idleUntil(() -> PAGE.equals(shadow.getLastLoadedUrl()), 10000));
        // The first page finishes loading, as the WebView would tell.
        webView.getWebViewClient().onPageFinished(webView, PAGE);

        // Makes the web tab current and lets layout settle before the touches.
        pager.setCurrentItem(0);
        Host.idle(200);
        ViewGroup refreshLayout = fragment.getView().findViewById(R.id.refreshLayout);
        TextView header = (TextView) refreshLayout.getChildAt(0);
        pullDown(fragment.getView());
        assertEquals("Refreshing...", header.getText().toString());
        // The refresh ends only when the page fetched again has finished loading.
        assertTrue(Host.idleUntil(() -> "Refreshed".equals(header.getText().toString()), 10000));
        assertEquals(PAGE, shadow.getLastLoadedUrl());

        // The server can't be reached: the pull ends as failed, and a later pull works again.
        StandInServer.stop();
        // Gives the stopped server time to take effect before the pull.
        Host.idle(500);
        pullDown(fragment.getView());
        // With no server the refresh ends as failed instead of hanging in "Refreshing...".
        assertTrue(Host.idleUntil(() -> "Refresh failed".equals(header.getText().toString()), 10000));
        StandInServer.start();
        Host.idle(500);
        pullDown(fragment.getView());
        // Right after the server restarts, a pull starts refreshing again.
        assertEquals("Refreshing...", header.getText().toString());
        assertTrue(Host.idleUntil(() -> "Refreshed".equals(header.getText().toString()), 10000));

        // Leaving the screen destroys the WebView with the fragment's view.
        controller.pause().stop().destroy();
        // The WebView was destroyed along with the fragment's view.
        assertTrue(shadow.wasDestroyCalled());
    }
}
