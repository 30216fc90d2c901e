/*
 * Checks DownloadThemeDBHelper on a Robolectric database. save inserts only ids not yet stored;
 * get, has, delete and update bind their arguments to the columns that join names;
 * getDownloadFinish selects finished rows. DownloadWatchFaceDbManager.updateCurrentThemeToDb moves
 * the current-face mark. Each test builds its rows with theme, which also derives localPath from
 * the id.
 */
package com.cylalia.fantasy.app.db;

import com.cylalia.fantasy.app.download.DownloadWatchFaceDbManager;
import com.cylalia.fantasy.app.download.model.DownloadInfo;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/**
 * The ORM's queries as DownloadThemeDBHelper (and DownloadWatchFaceDbManager over it) make them.
 */
@RunWith(RobolectricTestRunner.class)
@Config(sdk = 35)
public class DownloadThemeDBHelperTest {

    /**
     * Built once with join from the ID property, and passed to get and delete as the column to
     * match.
     */
    private static final String BY_ID = DownloadThemeDBHelper.join(DownloadTheme.Property.ID);

    @Test
    public void saveAddsOnlyNewIdsAndQueriesBindTheirValues() {
        // An id holding a quote is stored and found again, which works only when the value is
        // bound rather than written into the query text.
        assertTrue(DownloadThemeDBHelper.save(theme("it's", DownloadInfo.DownloadState.TOSTART)));
        // A second save of the same id returns false and keeps the first row, so the state read
        // below is still TOSTART.
        assertFalse(DownloadThemeDBHelper.save(theme("it's", DownloadInfo.DownloadState.FINISHED)));
        // An empty id is not saved either, so getAll still counts one row.
        assertFalse(DownloadThemeDBHelper.save(theme("", DownloadInfo.DownloadState.FINISHED)));
        assertEquals(1, DownloadThemeDBHelper.getAll().size());

        DownloadTheme stored = DownloadThemeDBHelper.get(BY_ID, "it's");
        assertEquals(DownloadInfo.DownloadState.TOSTART.toInt(), stored.state);
        assertEquals("/sdcard/it's.mh", stored.localPath);
        // The whole string is compared as one id value, so no row matches.
        assertFalse(DownloadThemeDBHelper.has("x' OR '1'='1"));
    }

    @Test
    public void updateDeleteAndFinishedRows() {
        DownloadThemeDBHelper.save(theme("a", DownloadInfo.DownloadState.STARTED));
        DownloadThemeDBHelper.save(theme("b", DownloadInfo.DownloadState.STARTED));

        // Several columns set at once, as DownloadWatchFaceDbManager.updateItemToDb does.
        DownloadThemeDBHelper.update("a", DownloadThemeDBHelper.join(DownloadTheme.Property.STATE,
                DownloadTheme.Property.DOWNLOAD_SIZE, DownloadTheme.Property.TOTAL_SIZE),
                DownloadInfo.DownloadState.FINISHED.toInt(), 4096L, 4096L);
        // Updating an id with no row changes nothing and adds nothing, as the count of 2 below
        // shows.
        DownloadThemeDBHelper.update("none", DownloadThemeDBHelper.join(DownloadTheme.Property.STATE), 3);
        DownloadTheme a = DownloadThemeDBHelper.get(BY_ID, "a");
        assertEquals(DownloadInfo.DownloadState.FINISHED.toInt(), a.state);
        assertEquals(4096L, a.downloadSize);
        assertEquals(4096L, a.totalSize);
        // b's state is still STARTED, so the update touched only the row with id a.
        assertEquals(DownloadInfo.DownloadState.STARTED.toInt(), DownloadThemeDBHelper.get(BY_ID, "b").state);
        assertEquals(2, DownloadThemeDBHelper.getAll().size());

        // Only a has state FINISHED, so it is the one row returned.
        List<DownloadTheme> finished = DownloadThemeDBHelper.getDownloadFinish();
        assertEquals(1, finished.size());
        assertEquals("a", finished.get(0).id);

        // The current face is looked up by an int value and moves from one row to the other.
        DownloadWatchFaceDbManager.updateCurrentThemeToDb("a");
        DownloadWatchFaceDbManager.updateCurrentThemeToDb("b");
        // After the second call a's mark is 0 and b is the row found with value 1, through a
        // selection on an int.
        assertEquals(0, DownloadThemeDBHelper.get(BY_ID, "a").isCurrentTheme);
        assertEquals("b", DownloadThemeDBHelper.get(DownloadThemeDBHelper.join(DownloadTheme.Property.CURRENT_THEME), 1).id);

        DownloadThemeDBHelper.delete(BY_ID, "a");
        // get returns null for a missing row.
        assertNull(DownloadThemeDBHelper.get(BY_ID, "a"));
        assertTrue(DownloadThemeDBHelper.has("b"));
    }

    private static DownloadTheme theme(String id, DownloadInfo.DownloadState state) {
        DownloadTheme theme = new DownloadTheme();
        theme.id = id;
        theme.state = state.toInt();
        // e.g. id "it's" gives "/sdcard/it's.mh", which the first test reads back.
        theme.localPath = "/sdcard/" + id + ".mh";
        theme.createTime = System.currentTimeMillis();
        return theme;
    }
}
