/*
 * Checks two helpers under Robolectric. Utils.timeToCheck decides from a timestamp stored in
 * PelteraData whether an interval has passed, and DateFormatter produces two date lines that are
 * compared with SimpleDateFormat output for today in the default locale.
 */
package com.peltera.watchface.meshgears.utils;

import static com.peltera.watchface.meshgears.FaceSupport.app;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

@RunWith(RobolectricTestRunner.class)
public class UtilsTest {

    @Test
    public void weatherIsDueWhenNeverCheckedOrIntervalPassed() {
        PelteraData data = new PelteraData(app(), "data", "a key");
        // 45 minutes in milliseconds: 45 * 60 * 1000 = 2,700,000.
        long interval = 45 * 60 * 1000L;
        assertTrue("never checked", Utils.timeToCheck(data, "weatherLastChecked", interval));

        // Stamped one minute short of the interval, so not yet due; restamping a full interval
        // back below makes it due again.
        data.putLong("weatherLastChecked", System.currentTimeMillis() - interval + 60000);
        assertFalse(Utils.timeToCheck(data, "weatherLastChecked", interval));
        // The value stored above is seen through a PelteraData built with a different key on the
        // same "data" store.
        assertFalse("another key reads the same data",
                Utils.timeToCheck(new PelteraData(app(), "data", "other key"), "weatherLastChecked", interval));

        data.putLong("weatherLastChecked", System.currentTimeMillis() - interval);
        assertTrue(Utils.timeToCheck(data, "weatherLastChecked", interval));
    }

    private static String today(String pattern) {
        return new SimpleDateFormat(pattern, Locale.getDefault()).format(new Date());
    }

    @Test
    public void dateLinesFollowFormatAbbreviationAndLineCount() {
        // (2, 1, true) gives a short weekday over "MMM, d"; (2, 0, false) gives full names with
        // the day first; (1, 0, true) joins both parts on the first line and leaves the second
        // empty.
        assertArrayEquals(new String[]{today("EEE"), today("MMM, d")},
                new DateFormatter(2, 1, true).getDateStringArray());
        assertArrayEquals(new String[]{today("EEEE"), today("d MMMM")},
                new DateFormatter(2, 0, false).getDateStringArray());
        assertArrayEquals(new String[]{today("EEE") + " " + today("d MMM"), ""},
                new DateFormatter(1, 0, true).getDateStringArray());
    }
}
