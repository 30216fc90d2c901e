/*
 * Runs sign-in end to end through MainActivity's drawer header. Clicking the default avatar signs
 * in the account given by the weibo.uid and weibo.token system properties. The test then waits for
 * the header to switch to its signed-in layout, and polls both the server's sync list for uid 1001
 * and the local download rows until the upload and the cloud merge have happened. Finally it signs
 * out through the confirm dialog and checks that the queued deletion reached the server.
 */
package com.cylalia.fantasy.app.manager;

import androidx.appcompat.app.AlertDialog;
import android.content.DialogInterface;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.cylalia.fantasy.Host;
import com.cylalia.fantasy.R;
import com.cylalia.fantasy.app.PreferencesManager;
import com.cylalia.fantasy.app.db.DownloadTheme;
import com.cylalia.fantasy.app.db.DownloadThemeDBHelper;
import com.cylalia.fantasy.app.download.model.DownloadInfo;
import com.cylalia.fantasy.app.ui.MainActivity;
import com.google.android.material.navigation.NavigationView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.io.IOException;

import stubs.server.StandInServer;

import static com.cylalia.fantasy.app.download.DownloadWatchFaceManagerTest.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

/**
 * Weibo sign-in from the drawer header (the stand-in signs in uid 1001), the server login,
 * the recommended faces downloaded, the cloud list merged (CloudManager), and sign-out.
 */
@RunWith(RobolectricTestRunner.class)
@Config(sdk = 35)
public class AccountManagerTest {

    /**
     * Kept so tearDown can pause, stop and destroy the activity even after a failed assertion. It
     * stays null when no activity was built.
     */
    private ActivityController<MainActivity> mMain;

    /**
     * The server's sync list for uid 1001. It is read through text and polled until it shows the
     * expected ids.
     */
    private static final String CLOUD = "http://www.watchfaces.example/api/sync/get?uid=1001";

    @Before
    public void setUp() throws IOException {
        Host.start();
        // Clears earlier rows so that 1002 and 1003 are known to come from this test's sign-in.
        Host.clearDownloads();
        // The uid here must match the uid in CLOUD's query, since the test reads that list back.
        System.setProperty("weibo.uid", "1001");
        System.setProperty("weibo.token", "token-1001");
    }

    @After
    public void tearDown() {
        if (mMain != null) {
            mMain.pause().stop().destroy();
        }
        // Cleared so later tests in the same JVM do not sign in with these values.
        System.clearProperty("weibo.uid");
        System.clearProperty("weibo.token");
        StandInServer.stop();
    }

    @Test
    public void weiboSignInSyncsAndSignOutSendsDeletions() {
        mMain = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity main = mMain.get();
        View header = ((NavigationView) main.findViewById(R.id.nav_view)).getHeaderView(0);
        View success = header.findViewById(R.id.layout_login_success);

        header.findViewById(R.id.imgv_login_default).performClick();
        // Picasso hands its results over in batches 200 ms apart by the clock: let the clock run.
        assertTrue("header not signed in",
                Host.idleWithClockUntil(() -> success.getVisibility() == View.VISIBLE, 20000));
        // Once the signed-in layout shows, AccountManager holds the uid taken from weibo.uid.
        assertEquals("1001", AccountManager.getInstance().getUserId());
        assertEquals("小林", ((TextView) header.findViewById(R.id.textv_sina_nick_name)).getText().toString());
        assertNotNull(((ImageView) header.findViewById(R.id.imgv_login)).getDrawable());
        assertEquals(View.GONE, header.findViewById(R.id.layout_login_tip).getVisibility());

        // The recommended face 1003 is downloaded (and so uploaded to the cloud list); the merge
        // downloads the cloud list's 1002.
        assertTrue("recommended face not downloaded", Host.idleUntil(() -> text(CLOUD).contains("\"id\":\"1003\""), 20000));
        assertTrue("cloud face not downloaded", Host.idleUntil(() -> {
            // The row is looked up by its ID column. It must exist and be FINISHED, since a row
            // also exists while its download is still running.
            DownloadTheme row = DownloadThemeDBHelper.get(DownloadThemeDBHelper.join(DownloadTheme.Property.ID), "1002");
            return row != null && row.state == DownloadInfo.DownloadState.FINISHED.toInt();
        }, 20000));

        // Sign-out sends the faces deleted here and forgets them.
        PreferencesManager.getInstance().addDelThemeList("1003");
        // Clicking the signed-in avatar opens a confirm dialog, and its positive button confirms
        // sign-out.
        header.findViewById(R.id.imgv_login).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Runs the UI work posted by the confirmation before the header and login state are
        // checked.
        ShadowLooper.idleMainLooper();
        assertFalse(AccountManager.getInstance().isLogin());
        assertEquals(View.GONE, success.getVisibility());
        assertEquals(View.VISIBLE, header.findViewById(R.id.imgv_login_default).getVisibility());
        assertTrue(PreferencesManager.getInstance().getDelThemeList().isEmpty());
        // 1002 must remain and 1003 must be gone, so only the queued deletion was applied to the
        // cloud list.
        assertTrue("deletion not sent", Host.idleUntil(() -> {
            String cloud = text(CLOUD);
            return cloud.contains("\"id\":\"1002\"") && !cloud.contains("\"id\":\"1003\"");
        }, 10000));
    }
}
