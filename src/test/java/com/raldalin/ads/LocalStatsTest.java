/*
 * Checks that LocalStats counts each event kind per ad type in a named stats file, and turns those
 * counts plus any saved raw entries into one query string. A different file name gives an empty
 * query, and so does a clear.
 */
package com.raldalin.ads;

import static org.junit.Assert.*;

import android.os.Environment;

import java.util.HashMap;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowEnvironment;

@RunWith(RobolectricTestRunner.class)
public class LocalStatsTest {

    @Before
    public void setUp() {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        LocalStats.setStatsFileName("stats-test");
        // Every test starts from an empty "stats-test" file, and clearStats must report success.
        assertTrue(LocalStats.clearStats());
    }

    @Test
    public void countsEventsPerAdTypeIntoTheQuery() {
        assertTrue(LocalStats.recordShow("banner"));
        LocalStats.recordShow("video");
        LocalStats.recordShow("banner");
        LocalStats.recordClicked("video");
        LocalStats.recordCompleted("video");
        LocalStats.recordSkipped("banner");
        LocalStats.recordOpened("banner");
        HashMap<String, String> saved = new HashMap<String, String>();
        saved.put("b_show", "3");
        assertTrue(LocalStats.saveMap(saved));

        // Banner was shown twice and video once, giving "banner:2,video:1". The saved b_show entry
        // comes first, and the event kinds follow in show, opened, clicked, completed, skipped
        // order rather than the order they were recorded in.
        assertEquals("b_show=3&i_show=banner:2,video:1&i_opened=banner:1&i_clicked=video:1"
                + "&i_completed=video:1&i_skipped=banner:1", LocalStats.buildStatsQuery());

        LocalStats.setStatsFileName("other-app");
        assertEquals("", LocalStats.buildStatsQuery());
        LocalStats.setStatsFileName("stats-test");
        LocalStats.clearStats();
        assertEquals("", LocalStats.buildStatsQuery());
    }
}
