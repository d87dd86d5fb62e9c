/*
 * Checks forfait's rules on readings written straight into the database: counter rises and resets,
 * exclusion of an app's mobile traffic, manual adjustments, and period bounds for monthly and
 * 30-day billing. Each test installs an app under uid 10100 and a 1000 Mo plan. consumed rebuilds
 * forfait from the preferences and turns its consumption back into bytes.
 */
package com.dratelio.suividata;

import static com.dratelio.suividata.Host.*;
import static org.junit.Assert.*;

import com.dratelio.suividata.utils.forfait;

import java.util.Calendar;
import java.util.GregorianCalendar;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The rules under the dashboard and the service: counters, exclusion, adjustments, period bounds. */
@RunWith(RobolectricTestRunner.class)
public class ForfaitRulesTest {
    static final int MB = 1 << 20;

    @Before
    public void installed() {
        install("com.example.video", 10100, "Video");
        install();
        plan(1000, f -> {});
    }

    /** The consumption in bytes, as the service computes it. */
    static long consumed() {
        forfait f = new forfait(prefs(), app());
        f.computeConsumption(app());
        // The consumption is in MB units, so multiplying by MB and rounding gives bytes back: 1000
        // bytes read as about 0.00095 MB return as 1000.
        return Math.round(f.getConsommeCreditData() * MB);
    }

    @Test
    public void countersAddTheirRiseAndAResetCountsTheWholeNewValue() {
        // Trace: 1000 counts as is. 6000 + 7000 = 13000 is a rise of 12000, giving 13000 in total.
        // A repeat of the same values adds no row. 300 + 200 = 500 is below 13000, so it is taken
        // as a reset and all 500 is added, giving 13500.
        mobile(1000, 0);
        assertEquals(1000, consumed());
        mobile(6000, 7000);
        assertEquals(13000, consumed());
        mobile(6000, 7000);
        assertEquals(2, count("select * from data_volume"));
        mobile(300, 200);
        assertEquals(13500, consumed());
    }

    @Test
    public void exclusionTakesOffOnlyTheMobileTrafficOfExcludedApps() {
        // Of 10 MB measured, the video app rose 2 + 1 = 3 MB on interface 1 and 5 MB on -1.
        // Excluding the app takes off only the 3 MB, which leaves 7 MB.
        mobile(0, 0);
        mobile(10 * MB, 0);
        appReading(10100, "com.example.video", 1, 0, 0);
        appReading(10100, "com.example.video", 1, 2 * MB, MB);
        appReading(10100, "com.example.video", -1, 3 * MB, 2 * MB);
        assertEquals(10 * MB, consumed());
        launch().inclureExclureSuivi("com.example.video", 1);
        assertEquals(7 * MB, consumed());
    }

    @Test
    public void anAdjustmentReplacesTheMeasureAndLaterTrafficAddsToIt() throws Exception {
        mobile(0, 0);
        mobile(5 * MB, 0);
        // The short sleeps give the readings and the adjustment distinct timestamps, so the
        // adjustment comes after 5 MB and the 6 MB reading after it.
        Thread.sleep(5);
        forfait f = new forfait(prefs(), app());
        f.ajustementData(app(), 2 * MB);
        // A second adjustment replaces the first, leaving one row worth 3 MB. The later 1 MB rise
        // adds on top to give 4 MB, and deleting the adjustment brings back the measured 6 MB.
        f.ajustementData(app(), 3 * MB);
        assertEquals(1, count("select * from ajustement"));
        assertEquals(3 * MB, consumed());
        Thread.sleep(5);
        mobile(6 * MB, 0);
        assertEquals(4 * MB, consumed());
        f.delAjustementData(app());
        assertEquals(6 * MB, consumed());
    }

    static Calendar at(long millis) {
        Calendar c = new GregorianCalendar();
        c.setTimeInMillis(millis);
        return c;
    }

    static int billingDate(Calendar c, int day) {
        // The billing day clamped to the month's length: day 31 lands on the 30th in a 30-day
        // month.
        return Math.min(day, c.getActualMaximum(Calendar.DAY_OF_MONTH));
    }

    @Test
    public void periodRunsFromOneBillingDayToTheNextEvenPastTheMonthsEnd() {
        long now = System.currentTimeMillis();
        // For every billing day the period must contain now, start and end on the clamped day, and
        // end one calendar month after it starts.
        for (int day = 1; day <= 31; day++) {
            forfait f = new forfait(prefs(), app());
            f.setFacturation30jours(0);
            f.setJourFacturation(day);
            Calendar start = at(f.getDerniereRaz());
            Calendar end = at(f.getProchaineRaz());
            String at = "billing day " + day;
            assertTrue(at, start.getTimeInMillis() <= now && now < end.getTimeInMillis());
            assertEquals(at, billingDate(start, day), start.get(Calendar.DAY_OF_MONTH));
            assertEquals(at, billingDate(end, day), end.get(Calendar.DAY_OF_MONTH));
            start.add(Calendar.MONTH, 1);
            assertEquals(at, start.get(Calendar.MONTH), end.get(Calendar.MONTH));

            f.setFacturation30jours(1);
            // After the switch to 30-day billing the bounds are recomputed, and the end must fall
            // exactly 30 calendar days after the start.
            f.updateRaz();
            Calendar thirty = at(f.getDerniereRaz());
            thirty.add(Calendar.DAY_OF_MONTH, 30);
            assertEquals(at, thirty.getTimeInMillis(), (long) f.getProchaineRaz());
        }
    }
}
