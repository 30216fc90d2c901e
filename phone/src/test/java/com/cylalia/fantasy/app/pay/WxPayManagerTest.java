/*
 * Drives payment for the paid face 2002 from its catalogue row. The download button is clicked
 * three times: while signed out, then signed in with WeChat answering unpaid, then after
 * payNextAsPaid. After each payment, payResult takes the activity the WeChat API started and runs
 * WXPayEntryActivity with that intent, and the toast and download rows show the outcome. A second
 * test calls WxPayManager.startPay directly with a callback that counts failures, covering an
 * order the server refuses and a server that is down, each from its own screen.
 */
package com.cylalia.fantasy.app.pay;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.view.Gravity;
import android.view.View;

import androidx.drawerlayout.widget.DrawerLayout;
import androidx.recyclerview.widget.RecyclerView;

import com.cylalia.fantasy.Host;
import com.cylalia.fantasy.R;
import com.cylalia.fantasy.app.bean.Account;
import com.cylalia.fantasy.app.db.DownloadTheme;
import com.cylalia.fantasy.app.db.DownloadThemeDBHelper;
import com.cylalia.fantasy.app.download.DownloadWatchFaceManagerTest;
import com.cylalia.fantasy.app.download.model.DownloadInfo;
import com.cylalia.fantasy.app.manager.AccountManager;
import com.cylalia.fantasy.app.ui.MainActivity;
import com.cylalia.fantasy.app.ui.MainActivityTest;
import com.cylalia.fantasy.util.StoreUtil;
import com.cylalia.fantasy.wxapi.WXPayEntryActivity;
import com.tencent.mm.sdk.openapi.WXAPIFactory;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.IOException;
import java.util.concurrent.TimeUnit;

import stubs.server.StandInServer;

import static com.cylalia.fantasy.app.download.DownloadWatchFaceManagerTest.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Paying for the paid face 2002 from its row, through WxPayManager, the server's prepay
 * order and the WeChat stand-in's answer on WXPayEntryActivity.
 */
@RunWith(RobolectricTestRunner.class)
@Config(sdk = 35)
public class WxPayManagerTest {

    /**
     * Kept so tearDown can pause, stop and destroy the activity after a failed assertion; it stays
     * null in the test that does not build it.
     */
    private ActivityController<MainActivity> mMain;

    /**
     * payResult uses the application's shadow to see which activity was started.
     */
    private Application mApp;

    @Before
    public void setUp() throws IOException {
        Host.start();
        mApp = RuntimeEnvironment.getApplication();
        Host.clearDownloads();
    }

    @After
    public void tearDown() {
        if (mMain != null) {
            mMain.pause().stop().destroy();
        }
        StandInServer.stop();
    }

    @Test
    public void paidFaceNeedsSignInAndPaymentBeforeDownload() {
        mMain = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity main = mMain.get();
        RecyclerView list = DownloadWatchFaceManagerTest.listOf(main, 2);
        // The download button and the progress ring are both taken from the row of face 2002.
        View download = DownloadWatchFaceManagerTest.cell(list, "2002").findViewById(R.id.imagev_download);
        View ring = DownloadWatchFaceManagerTest.cell(list, "2002").findViewById(R.id.framelayout_progress);

        // Not signed in: no payment starts (no loading dialog), the drawer opens to sign in.
        download.performClick();
        // The toast is compared with the resource string, so the text follows the app's resources.
        assertEquals(main.getString(R.string.wx_pay_error_not_login), ShadowToast.getTextOfLatestToast());
        // The drawer slides open (stepped here: Robolectric draws no frames).
        DrawerLayout drawer = main.findViewById(R.id.drawer_layout);
        // Steps at most 50 times 20 ms, one second of main-looper time. computeScroll is called
        // after each step so the drawer's scroller moves, and the loop stops once the drawer is
        // open.
        for (int i = 0; i < 50 && !drawer.isDrawerOpen(Gravity.START); i++) {
            ShadowLooper.idleMainLooper(20, TimeUnit.MILLISECONDS);
            drawer.computeScroll();
        }
        assertTrue(drawer.isDrawerOpen(Gravity.START));
        // No dialog at all, so payment never started while signed out.
        assertNull(ShadowDialog.getLatestDialog());

        Account account = new Account();
        // The account is signed in through AccountManager, without the sign-in UI. Uid 1001
        // matches the sync list read later.
        account.uid = "1001";
        AccountManager.getInstance().login(account);

        // WeChat answers unpaid: the fail toast, nothing downloaded.
        download.performClick();
        payResult();
        assertEquals(main.getString(R.string.wx_pay_error), ShadowToast.getTextOfLatestToast());
        // A failed payment leaves no download row.
        assertFalse(DownloadThemeDBHelper.has("2002"));

        // Only the test's own call makes the next payment go through: then the download starts.
        WXAPIFactory.payNextAsPaid();
        download.performClick();
        payResult();
        assertEquals(main.getString(R.string.wx_pay_success), ShadowToast.getTextOfLatestToast());
        // The ring is visible right after the success toast, so the download shows as under way at
        // once.
        assertEquals(View.VISIBLE, ring.getVisibility());
        assertTrue(Host.idleUntil(() -> {
            DownloadTheme row = DownloadThemeDBHelper.get(DownloadThemeDBHelper.join(DownloadTheme.Property.ID), "2002");
            return row != null && row.state == DownloadInfo.DownloadState.FINISHED.toInt();
        }, 10000));
        assertTrue(new File(StoreUtil.fileDir, "wf2002.mh").length() > 0);

        // The bought face, uploaded after its download, outlives the next cloud merge.
        assertTrue("not uploaded", Host.idleUntil(() -> text("http://www.watchfaces.example/api/sync/get?uid=1001").contains("\"id\":\"2002\""), 10000));
        // sync starts a cloud merge. 1002 arriving from the cloud shows the merge ran, and 2002
        // must still be there after it.
        main.sync();
        assertTrue(Host.idleUntil(() -> DownloadThemeDBHelper.has("1002"), 10000));
        assertTrue(DownloadThemeDBHelper.has("2002"));
    }

    @Test
    public void refusedOrFailedOrderTellsFailureAndEachPaymentHasItsOwnDialog() {
        // A one-element array lets the anonymous callback count failures through a final local.
        final int[] fails = {0};
        IWxPayCallBack callBack = new IWxPayCallBack() {
            @Override
            public void success() {
            }

            @Override
            public void fail() {
                fails[0]++;
            }
        };
        // The server refuses an order for a face that isn't paid.
        ActivityController<Activity> first = Robolectric.buildActivity(Activity.class).setup();
        // Face 1001 is not paid, so the server refuses the order and fail is called once.
        WxPayManager.getInstance().startPay(first.get(), null, "1001", "1001", callBack);
        // Kept to check that the second payment shows a new dialog rather than reusing this one.
        Dialog firstDialog = ShadowDialog.getLatestDialog();
        assertTrue(Host.idleUntil(() -> fails[0] == 1, 10000));
        // The first screen is destroyed before the second payment, so the next dialog has to
        // belong to the new screen.
        first.pause().stop().destroy();

        // Then, from another screen, no server answers: its own dialog shows, the failure is told.
        ActivityController<Activity> second = Robolectric.buildActivity(Activity.class).setup();
        MainActivityTest.serverDown();
        WxPayManager.getInstance().startPay(second.get(), null, "2002", "2002", callBack);
        // A different dialog object, so each payment shows its own dialog.
        assertNotSame(firstDialog, ShadowDialog.getLatestDialog());
        assertTrue(Host.idleUntil(() -> fails[0] == 2, 10000));
    }

    /** WeChat's answer: the pay result screen it starts, run as the system would. */
    private void payResult() {
        // peek leaves the intent in place; getNextStartedActivity below consumes it, so the next
        // payResult sees only the next start.
        assertTrue("no pay result screen", Host.idleUntil(() -> shadowOf(mApp).peekNextStartedActivity() != null, 10000));
        Intent intent = shadowOf(mApp).getNextStartedActivity();
        assertEquals(WXPayEntryActivity.class.getName(), intent.getComponent().getClassName());
        // Only created, not resumed, and it must already be finishing. This means the activity
        // handles the intent and closes within create.
        Activity result = Robolectric.buildActivity(WXPayEntryActivity.class, intent).create().get();
        assertTrue(result.isFinishing());
    }
}
