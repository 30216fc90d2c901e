/*
 * Checks the recent-faces list: entries put into DreamApplication's recent list out of order are
 * shown sorted newest first, with the current face marked. Tapping a row switches Settings to that
 * face, gives it a fresh timestamp and finishes the activity. A bound face engine is present so
 * the switch has a listener.
 */
package com.cylalia.fantasy;

import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.alibaba.fastjson.JSON;
import com.cylalia.fantasy.bean.RecentInfo;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
@Config(sdk = 35)
public class RecentListActivityTest {

    /** The recent faces newest first, the current one marked; a tap switches to one. */
    @Test
    public void listsRecentFacesAndSwitchesOnTap() {
        List<RecentInfo> recent = DreamApplication.getInstance().getRecentList();
        // Added with timestamps 100, 300 and 200, so a correct newest-first sort must reorder them
        // into Gamma, Beta, Alpha.
        recent.add(info("alpha", "Alpha", 100));
        recent.add(info("gamma", "Gamma", 300));
        recent.add(info("beta", "Beta", 200));
        new Settings().setCurrentWatchFace("beta");
        // The face that hears the switch.
        Host.bindFace();

        RecentListActivity activity = Robolectric.buildActivity(RecentListActivity.class).setup().get();
        RecyclerView list = activity.findViewById(R.id.list);
        // Rows appear only after layout, so the test polls until all three are attached.
        assertTrue(Host.idleUntil(() -> list.getChildCount() == 3, 5000));
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < 3; i++) {
            // Each row becomes its name plus * when the choosen mark is visible.
            View row = list.getChildAt(i);
            rows.add(((TextView) row.findViewById(R.id.name)).getText()
                    + (row.findViewById(R.id.choosen).getVisibility() == View.VISIBLE ? "*" : ""));
        }
        assertEquals("[Gamma, Beta*, Alpha]", rows.toString());

        // Row 2 is Alpha, the oldest entry.
        list.getChildAt(2).performClick();
        ShadowLooper.idleMainLooper();
        assertTrue(activity.isFinishing());
        assertEquals("alpha", new Settings().getCurrentWatchFace());
        // Alpha is now the most recently used.
        for (RecentInfo info : JSON.parseArray(new Settings().getRecentList(), RecentInfo.class)) {
            // Only alpha may have a timestamp above 300, the newest one stored, which shows it got
            // a new time while the others were left alone.
            assertTrue(info.name, info.timestamp > 300 == info.name.equals("alpha"));
        }
    }

    private static RecentInfo info(String name, String displayName, long timestamp) {
        RecentInfo info = new RecentInfo();
        info.name = name;
        info.displayName = displayName;
        info.timestamp = timestamp;
        return info;
    }
}
