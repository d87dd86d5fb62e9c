/*
 * Exercises Main's dashboard, per-app list, menus, row dialogs and the out-of-plan adjustment
 * screen under Robolectric, checking both what the user sees and what lands in the database and
 * preferences. Each test starts from the state set in @Before, with three installed packages and a
 * first launch done. It then stores a plan and counter readings through Host, relaunches Main with
 * shown() and asserts on texts, the gauge colour and the list rows. Actions that rebuild the list
 * go through redrawn(), which waits for a new adapter, so no assertion reads a list drawn before
 * the action.
 */
package com.dratelio.suividata;

import static com.dratelio.suividata.Host.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.view.Menu;
import android.view.View;
import android.widget.Adapter;
import android.widget.ListView;

import com.dratelio.suividata.utils.NumberPicker;
import com.dratelio.suividata.utils.forfait;

import java.util.Calendar;
import java.util.GregorianCalendar;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowAlertDialog;

/** The dashboard and the per-app list, driven from Main as a user drives them. */
@RunWith(RobolectricTestRunner.class)
public class MainScreenTest {
    /**
     * Uids of the three packages installed before each test; the refresh test adds 10103, outside
     * this set.
     */
    static final int VIDEO = 10100, MAIL = 10101, TINY = 10102;
    /**
     * One binary megabyte, 1048576 bytes; the expected texts divide by 1024 again for Go, so 1700
     * * MB reads as 1.66Go because 1700 / 1024 rounds to 1.66.
     */
    static final int MB = 1 << 20;

    /**
     * The three packages are in the package manager before install() performs the first launch, so
     * that launch lists them in the applications table.
     */
    @Before
    public void installed() {
        install("com.example.video", VIDEO, "Video");
        install("com.example.mail", MAIL, "Mail");
        install("com.example.tiny", TINY, "Tiny");
        install();
    }

    /** Main on screen with its list drawn. */
    static Main shown() {
        // Main sets the list's adapter from work on its own threads, so the method polls for it
        // instead of reading the list right after launch.
        Main m = launch();
        ListView list = m.findViewById(android.R.id.list);
        idleUntil(() -> list.getAdapter() != null);
        return m;
    }

    /** Runs a user action and waits until the list has been drawn again. */
    static void redrawn(Main m, Runnable action) {
        ListView list = m.findViewById(android.R.id.list);
        // The adapter is compared by identity: the wait ends only when the action leads Main to
        // set another adapter, and it fails after Host's fifteen-second limit if that never
        // happens.
        Adapter before = list.getAdapter();
        action.run();
        idleUntil(() -> list.getAdapter() != before);
    }

    static View row(Main m, int position) {
        ListView list = m.findViewById(android.R.id.list);
        // A null convertView makes the adapter build a fresh row view on each call, whatever the
        // ListView has on screen.
        return list.getAdapter().getView(position, null, list);
    }

    static String rows(Main m) {
        ListView list = m.findViewById(android.R.id.list);
        StringBuilder out = new StringBuilder();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            // Each row becomes its visible texts joined by spaces and closed by '|', e.g. "Mail
            // 0.00Mo 0.00Mo 2.00Mo 0.00Mo|"; an empty list gives "".
            out.append(texts(row(m, i)).trim().replace('\n', ' ')).append('|');
        }
        return out.toString();
    }

    static int colour(Main m) {
        // Throws ClassCastException if the background is not a ColorDrawable; the tests compare
        // the returned ARGB int with literal constants.
        return ((ColorDrawable) m.findViewById(R.id.MainPercentLayout2).getBackground()).getColor();
    }

    /** A billing day about half a period back, so that the period is well under way. */
    static int billingDayHalfWayBack() {
        Calendar c = new GregorianCalendar();
        c.add(Calendar.DAY_OF_MONTH, -15);
        // Capped at 28 so the day exists in every month: on the 20th this gives 5, and any result
        // of 29 to 31 becomes 28.
        return Math.min(28, c.get(Calendar.DAY_OF_MONTH));
    }

    /** Per-app traffic: Video 1 MB up and 2 MB down on mobile, Mail 2 MB on Wi-Fi, Tiny 8 KB on mobile. */
    static void appTraffic() {
        // Each uid gets a zero reading before its real one; the rows later show exactly the second
        // figures, which the refresh test shows are counted from the reading before.
        appReading(VIDEO, "com.example.video", 1, 0, 0);
        appReading(VIDEO, "com.example.video", 1, 2 * MB, MB);
        appReading(MAIL, "com.example.mail", -1, 0, 0);
        appReading(MAIL, "com.example.mail", -1, 3 * MB / 2, MB / 2);
        appReading(TINY, "com.example.tiny", 1, 0, 0);
        // Tiny's 4096 + 4096 bytes make 8 KB, under the ten kilobytes a row needs, so Tiny never
        // appears in rows().
        appReading(TINY, "com.example.tiny", 1, 4096, 4096);
    }

    @Test
    public void dashboardShowsRemainderPercentDaysAllowanceAndRisk() {
        int day = billingDayHalfWayBack();
        plan(1000, f -> f.setJourFacturation(day));
        // The zero reading comes first, as in each test here that sets consumption; the assertions
        // then treat the second figures as consumed.
        mobile(0, 0);
        // 600 MB down and 200 MB up make 800 of 1000 Mo consumed: 200.00Mo left and 80 percent.
        mobile(600 * MB, 200 * MB);
        Main m = shown();

        assertEquals("200.00Mo", text(m, R.id.ConsoDataText));
        assertEquals(" restant", text(m, R.id.ConsoDataText2));
        assertEquals("80", text(m, R.id.TxtPercentMain));
        assertEquals(0xFFFF8800, colour(m));
        assertEquals("Consommé : 800.00Mo", text(m, R.id.TxtConsoData));
        String[] facturation = text(m, R.id.TxtFacturation).split("\n");
        // The days left are read back from forfait rather than computed, since they depend on
        // today's date; the allowance line expects the integer quotient, e.g. 200 / 14 = 14
        // Mo/jour.
        int daysLeft = new forfait(prefs(), app()).getJoursRestantsPeriode();
        assertEquals(daysLeft + " jours restants", facturation[0]);
        assertEquals("À consommer : " + (200 / daysLeft) + " Mo/jour", facturation[1]);
        assertEquals("Hors forfait : 0.00 €", facturation[2]);
        assertEquals(View.VISIBLE, m.findViewById(R.id.TxtDepassement).getVisibility());
        // Only the wording is fixed here; the day count varies with the date.
        assertTrue(text(m, R.id.TxtDepassement).matches("Risque de dépassement dans \\d+ jours?"));
    }

    @Test
    public void colourFollowsTheThresholdsAndTheAllowanceFallsUnderOne() {
        plan(1000, f -> {});
        mobile(0, 0);
        // 750, 900 and 999.5 of 1000 Mo each expect a different colour constant; each shown()
        // relaunches Main so it reads the newest reading.
        mobile(750 * MB, 0);
        assertEquals(0xFF669900, colour(shown()));
        mobile(900 * MB, 0);
        assertEquals(0xFFFF8800, colour(shown()));
        mobile(999 * MB + MB / 2, 0);
        Main m = shown();
        assertEquals(0xFFCC0000, colour(m));
        // With 0.5 Mo left the allowance falls below one Mo a day and is written as <1.
        assertTrue(text(m, R.id.TxtFacturation).contains("À consommer : <1 Mo/jour"));
    }

    @Test
    public void overrunShowsGigabytesAndTheCostOnlyForALimitedPlan() {
        // A 100 Mo plan charged 1.50 € for each 100 Mo tier beyond it.
        plan(100, f -> {
            f.setCoutData(1.5f);
            f.setPalierData(100);
        });
        mobile(0, 0);
        // 1700 Mo used leaves 1600 Mo beyond the plan, 1600 / 1024 = 1.5625 shown as 1.56Go, and
        // 16 tiers of 1.50 € make 24.00 €; the percent text stops at 100.
        mobile(1700 * MB, 0);
        Main m = shown();
        assertEquals("1.56Go", text(m, R.id.ConsoDataText));
        assertEquals(" de dépassement", text(m, R.id.ConsoDataText2));
        assertEquals("100", text(m, R.id.TxtPercentMain));
        assertEquals(0xFFCC0000, colour(m));
        assertEquals("Consommé : 1.66Go", text(m, R.id.TxtConsoData));
        assertTrue(text(m, R.id.TxtFacturation).endsWith("\nHors forfait : 24.00 €"));
        // An overrun plan shows no daily allowance line.
        assertFalse(text(m, R.id.TxtFacturation).contains("À consommer"));

        // The same overrun on an unlimited plan drops the out-of-plan cost line.
        plan(100, f -> f.setDataIllimite(1));
        assertFalse(text(shown(), R.id.TxtFacturation).contains("Hors forfait"));
    }

    @Test
    public void listShowsAppsOverTenKilobytesWithTheirTraffic() {
        plan(1000, f -> {});
        Main m = shown();
        // Before any app reading the list is empty and the no-data text shows.
        assertEquals(View.VISIBLE, m.findViewById(R.id.TxtNoData).getVisibility());
        appTraffic();
        m = shown();
        assertEquals(View.GONE, m.findViewById(R.id.TxtNoData).getVisibility());
        // Columns read sent, received, Wi-Fi, then mobile total: Video's 1 MB up and 2 MB down
        // make 3.00Mo, while Mail's 1.5 + 0.5 MB on Wi-Fi fill only the Wi-Fi column.
        assertEquals("Video 1.00Mo 2.00Mo 0.00Mo 3.00Mo|Mail 0.00Mo 0.00Mo 2.00Mo 0.00Mo|", rows(m));
        // The excluded marker stays hidden until the app is taken off the plan.
        assertEquals(View.GONE, row(m, 0).findViewById(R.id.excluConso3G).getVisibility());
    }

    /** Picks a sort from the menu; the label and the first row follow it. */
    static void sorted(Main m, int menuItem, String label, String first) {
        // A menu click rebuilds the list, so it goes through redrawn() before the label and rows
        // are read.
        redrawn(m, () -> shadowOf(m).clickMenuItem(menuItem));
        assertEquals("Tri : " + label, text(m, R.id.TxtTri));
        assertTrue(rows(m).startsWith(first));
    }

    @Test
    public void sortMenuOffersEveryOrderAndTheChoiceIsKept() {
        plan(1000, f -> {});
        appTraffic();
        // A mobile reading for Mail on top of its Wi-Fi traffic makes the first row change between
        // sorts; the Envoi sort then expects Mail ahead of Video's 1 MB sent.
        appReading(MAIL, "com.example.mail", 1, 2 * MB, 2 * MB);
        Main m = shown();
        Menu menu = new RoboMenu(m);
        m.onCreateOptionsMenu(menu);
        // Item 6 holds a submenu of five entries, one for each sort clicked below.
        assertEquals(5, menu.findItem(6).getSubMenu().size());

        sorted(m, 5, "Alphabétique", "Mail");
        sorted(m, 13, "Réception", "Video");
        sorted(m, 2, "Envoi", "Mail");
        sorted(m, 4, "Global", "Video");
        sorted(m, 3, "Wi-Fi", "Mail");
        // The last choice is stored under "tri", and a fresh launch must show the same label and
        // order.
        assertEquals("WIFI", prefs().getString("tri", ""));
        Main again = shown();
        assertEquals("Tri : Wi-Fi", text(again, R.id.TxtTri));
        assertTrue(rows(again).startsWith("Mail"));
    }

    @Test
    public void periodMenuSetsTheStartAndIsKept() {
        plan(1000, f -> {});
        Main m = shown();
        assertEquals("Depuis : la dernière facturation", text(m, R.id.TxtDepuis));
        // Menu items 9 to 12 set the period start; the 7-day choice is read on a fresh launch to
        // show it is kept, and item 12 must store "derniereRaz".
        redrawn(m, () -> shadowOf(m).clickMenuItem(9));
        assertEquals("Depuis : minuit", text(m, R.id.TxtDepuis));
        redrawn(m, () -> shadowOf(m).clickMenuItem(10));
        assertEquals("Depuis : 24 heures", text(m, R.id.TxtDepuis));
        redrawn(m, () -> shadowOf(m).clickMenuItem(11));
        assertEquals("Depuis : 7 jours", text(shown(), R.id.TxtDepuis));
        redrawn(m, () -> shadowOf(m).clickMenuItem(12));
        assertEquals("derniereRaz", prefs().getString("depuis", ""));
    }

    /** Clicks a row of the list and answers the item dialog. */
    static void itemDialog(Main m, int position, int item) {
        ListView list = m.findViewById(android.R.id.list);
        // The row's position also serves as its id.
        list.performItemClick(row(m, position), position, position);
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(item);
    }

    @Test
    public void excludingAnAppTakesItsMobileTrafficOffThePlan() {
        plan(1000, f -> {});
        mobile(0, 0);
        // 10 Mo of mobile data, of which Video's readings account for 3 MB.
        mobile(10 * MB, 0);
        appTraffic();
        Main m = shown();
        // Item 0 of the row dialog excludes the app: its applications row gets exclu_3g = 1 and 10
        // − 3 = 7 Mo stay counted.
        redrawn(m, () -> itemDialog(m, 0, 0));
        assertEquals(1, number("select exclu_3g from applications where package_name='com.example.video'"));
        assertEquals(View.VISIBLE, row(m, 0).findViewById(R.id.excluConso3G).getVisibility());
        assertEquals("Consommé : 7.00Mo", text(m, R.id.TxtConsoData));

        m.findViewById(android.R.id.list).performClick();
        ListView list = m.findViewById(android.R.id.list);
        list.performItemClick(row(m, 0), 0, 0);
        // For an excluded app the first item offers to include it again; choosing it brings back
        // 10.00Mo.
        assertEquals("Inclure dans le forfait", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getItems()[0]);
        redrawn(m, () -> shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0));
        assertEquals("Consommé : 10.00Mo", text(m, R.id.TxtConsoData));
    }

    @Test
    public void aRowTappedWhileTheListIsRebuiltOpensTheAppItShows() throws InterruptedException {
        plan(1000, f -> {});
        appTraffic();
        Main m = shown();
        // onRestart rebuilds the list on Main's own threads; the loop waits until no thread of a
        // class nested in Main is alive, then a tap on row 0 must open Video's dialog.
        m.onRestart();
        while (working(Main.class)) {
            Thread.sleep(20);
        }
        ListView list = m.findViewById(android.R.id.list);
        list.performItemClick(row(m, 0), 0, 0);
        assertEquals("Video", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
    }

    @Test
    public void resettingAnAppRemovesItsReadingsOnlyWhenConfirmed() {
        plan(1000, f -> {});
        appTraffic();
        Main m = shown();
        // Item 1 asks for confirmation; the negative button must leave Video's two readings in
        // data_volume_app.
        itemDialog(m, 0, 1);
        AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Effacer la consommation de cette application ?", shadowOf(confirm).getMessage());
        press(confirm, AlertDialog.BUTTON_NEGATIVE);
        assertEquals(2, count("select * from data_volume_app where package_name='com.example.video'"));

        itemDialog(m, 0, 1);
        // Confirming removes both readings and Video's row, leaving only Mail.
        redrawn(m, () -> press(ShadowAlertDialog.getLatestAlertDialog(), AlertDialog.BUTTON_POSITIVE));
        assertEquals(0, count("select * from data_volume_app where package_name='com.example.video'"));
        assertEquals("Mail 0.00Mo 0.00Mo 2.00Mo 0.00Mo|", rows(m));
    }

    @Test
    public void refreshListsNewPackagesAndTakesFreshReadings() {
        plan(1000, f -> {});
        Main m = shown();
        install("com.example.maps", 10103, "Maps");
        // Host's traffic shadow serves these counters for uid 10103; the first refresh, menu item
        // 0, lists the new package.
        HostTrafficStats.setUid(10103, 5 * MB, MB);
        redrawn(m, () -> shadowOf(m).clickMenuItem(0));
        assertEquals(1, count("select * from applications where package_name='com.example.maps'"));
        HostTrafficStats.setUid(10103, 9 * MB, 2 * MB);
        redrawn(m, () -> shadowOf(m).clickMenuItem(0));
        // The second refresh counts from the first: 2 − 1 = 1 MB sent, 9 − 5 = 4 MB received, 5 MB
        // in all.
        assertEquals("Maps 1.00Mo 4.00Mo 0.00Mo 5.00Mo|", rows(m));
    }

    /** Opens the gauge's picker dialog. */
    static AlertDialog gauge(Main m) {
        m.findViewById(R.id.DataProgressLayout).performClick();
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    @Test
    public void gaugeAdjustsTheConsumedDataForThePeriod() {
        plan(1000, f -> {});
        mobile(0, 0);
        mobile(12 * MB + MB / 2, 0);
        Main m = shown();
        AlertDialog picker = gauge(m);
        // The picker opens on the 12.50 Mo consumed, split into whole Mo and hundredths;
        // cancelling stores no adjustment.
        assertEquals("12", m.data.mText.getText().toString());
        assertEquals("50", m.dataDecimal.mText.getText().toString());
        press(picker, AlertDialog.BUTTON_NEGATIVE);
        assertEquals(0, count("select * from ajustement"));

        picker = gauge(m);
        // The first child raises the whole Mo to 13 and the third lowers the hundredths to 49, so
        // OK yields 13.49Mo.
        m.data.getChildAt(0).performClick();
        m.dataDecimal.getChildAt(2).performClick();
        AlertDialog ok = picker;
        redrawn(m, () -> press(ok, AlertDialog.BUTTON_POSITIVE));
        assertEquals("Consommé : 13.49Mo", text(m, R.id.TxtConsoData));

        AlertDialog suppr = gauge(m);
        // The neutral button deletes the adjustment and the plain 12.50Mo returns.
        redrawn(m, () -> press(suppr, AlertDialog.BUTTON_NEUTRAL));
        assertEquals(0, count("select * from ajustement"));
        assertEquals("Consommé : 12.50Mo", text(m, R.id.TxtConsoData));

        appTraffic();
        Main n = shown();
        redrawn(n, () -> itemDialog(n, 0, 0));
        AlertDialog keep = gauge(n);
        // The expected 9.50Mo is the 12.50 Mo reading less Video's 3 MB of mobile traffic, taken
        // off once after OK on the unchanged gauge.
        redrawn(n, () -> press(keep, AlertDialog.BUTTON_POSITIVE));
        assertEquals("an excluded app's earlier traffic is in the adjustment", "Consommé : 9.50Mo", text(n, R.id.TxtConsoData));
    }

    @Test
    public void firstLaunchOpensThePlanScreenOnce() {
        // The first launch in @Before must have opened the plan screen and cleared the first-use
        // flag; a later launch starts no activity.
        assertEquals(forfaitTab.class.getName(), lastStarted().getComponent().getClassName());
        assertEquals(0, prefs().getInt("premiere_utilisation", 1));
        shown();
        assertNull(lastStarted());
    }

    @Test
    public void ratingPromptFollowsASavedPeriodAndStopsOnOk() {
        plan(1000, f -> {});
        shown();
        // The first launch with a stored plan shows a dialog titled with the app name and version.
        assertEquals("SuiviData 1.0", ShadowAlertDialog.getLatestAlertDialog() == null ? null
                : shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
        ShadowAlertDialog.reset();
        shown();
        assertNull("no prompt without a saved period", ShadowAlertDialog.getLatestAlertDialog());

        // A saved period makes the rating prompt appear on the next launch.
        new forfait(prefs(), app()).savePeriode(app());
        Main m = shown();
        AlertDialog mark = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Vous aimez SuiviData ?", shadowOf(mark).getTitle().toString());
        // The neutral button puts it off, so a launch right after shows nothing.
        press(mark, AlertDialog.BUTTON_NEUTRAL);
        ShadowAlertDialog.reset();
        shown();
        assertNull("later waits five days", ShadowAlertDialog.getLatestAlertDialog());

        // Zeroing last_flag_mark ends the wait so the prompt shows again; its positive button
        // opens the store page, after which the prompt stays away even with the wait cleared.
        prefs().edit().putLong("last_flag_mark", 0).commit();
        m = shown();
        press(ShadowAlertDialog.getLatestAlertDialog(), AlertDialog.BUTTON_POSITIVE);
        Intent market = lastStarted();
        assertEquals("market://details?id=com.dratelio.suividata", market.getDataString());
        prefs().edit().putLong("last_flag_mark", 0).commit();
        ShadowAlertDialog.reset();
        shown();
        assertNull("ok stops it", ShadowAlertDialog.getLatestAlertDialog());
    }

    /** A tap on the dashboard's out-of-plan text, with this much mobile data used of 1000 Mo at 1.50 € per 100 Mo. */
    static Intent outOfPlanTextTapped(int usedMb) {
        // At 1.50 € per 100 Mo beyond 1000 Mo, 1100 Mo used is one tier, 1.50 €, and 1600 Mo is
        // six tiers, 9.00 €.
        plan(1000, f -> {
            f.setCoutData(1.5f);
            f.setPalierData(100);
        });
        mobile(0, 0);
        mobile(usedMb * MB, 0);
        Robolectric.buildService(SuiviForfaitService.class).create();
        // The billing text itself takes the click; the returned intent is the last activity
        // started.
        shown().findViewById(R.id.TxtFacturation).performClick();
        return lastStarted();
    }

    @Test
    public void outOfPlanTextOpensTheAdjustmentScreen() {
        Intent open = outOfPlanTextTapped(1100);
        assertEquals(ajustementHorsForfait.class.getName(), open.getComponent().getClassName());

        ajustementHorsForfait screen = Robolectric.buildActivity(ajustementHorsForfait.class, open).setup().get();
        NumberPicker euros = screen.findViewById(R.id.euroPickerData);
        NumberPicker cents = screen.findViewById(R.id.centimePickerData);
        // The pickers open on the current 1.50 €.
        assertEquals("1", euros.mText.getText().toString());
        assertEquals("50", cents.mText.getText().toString());
        // The third child lowers euros to 0 and three taps on the first child raise cents to 53,
        // so 0.53 € is entered; it is stored as -97, its difference from 1.50 € in cents.
        euros.getChildAt(2).performClick();
        for (int i = 0; i < 3; i++) {
            cents.getChildAt(0).performClick();
        }
        screen.findViewById(R.id.valider).performClick();
        assertTrue(screen.isFinishing());
        assertEquals(-97, number("select valeur from ajustement where type='hf_data'"));
        assertTrue(text(shown(), R.id.TxtFacturation).endsWith("Hors forfait : 0.53 €"));

        // Cancelling on a reopened screen keeps the stored row; suppr deletes it and 1.50 € shows
        // again.
        screen = Robolectric.buildActivity(ajustementHorsForfait.class, open).setup().get();
        screen.findViewById(R.id.annuler).performClick();
        assertEquals(1, count("select * from ajustement where type='hf_data'"));
        screen = Robolectric.buildActivity(ajustementHorsForfait.class, open).setup().get();
        screen.findViewById(R.id.suppr).performClick();
        assertEquals(0, count("select * from ajustement where type='hf_data'"));
        assertTrue(text(shown(), R.id.TxtFacturation).endsWith("Hors forfait : 1.50 €"));
    }

    @Test
    public void anAmountTypedOnTheAdjustmentScreenIsStored() {
        ajustementHorsForfait screen = Robolectric.buildActivity(ajustementHorsForfait.class, outOfPlanTextTapped(1600)).setup().get();
        NumberPicker euros = screen.findViewById(R.id.euroPickerData);
        // 1600 Mo used is six tiers, 9 €.
        assertEquals("9", euros.mText.getText().toString());
        // Text typed into the pickers is taken on valider; a cents value of 150 must be ignored,
        // leaving 20.00 €.
        euros.mText.setText("20");
        ((NumberPicker) screen.findViewById(R.id.centimePickerData)).mText.setText("150");
        screen.findViewById(R.id.valider).performClick();
        assertTrue("cents past 99 are not taken", text(shown(), R.id.TxtFacturation).endsWith("Hors forfait : 20.00 €"));
    }
}
