/*
 * Drives the settings screens reached from Main's menu through the Parametres hub: plan,
 * notifications and interface options. Each test starts after a first launch with a 1000 Mo plan
 * stored. A screen is opened from the intent the hub last started, changed by clicks, picker steps
 * or simulated drags, then checked both in the preferences or forfait and on a freshly opened copy
 * of the same screen. The options test also checks that changed refresh intervals re-arm the
 * repeating alarms for the service's actions.
 */
package com.dratelio.suividata;

import static com.dratelio.suividata.Host.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.telephony.TelephonyManager;
import android.widget.CheckBox;
import android.widget.SeekBar;

import com.dratelio.suividata.utils.NumberPicker;
import com.dratelio.suividata.utils.forfait;

import java.lang.reflect.Method;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAlertDialog;

/** The settings screens, reached from Main's menu. */
@RunWith(RobolectricTestRunner.class)
public class SettingsTest {

    @Before
    public void installed() {
        install();
        plan(1000, f -> {});
    }

    /** Opens the screen that the app last asked for. */
    static <T extends android.app.Activity> ActivityController<T> opened(Class<T> screen) {
        // Host.lastStarted drains the queue, so each call sees only starts made since the last
        // one; the class is checked before the screen is built from that same intent.
        Intent intent = lastStarted();
        assertEquals(screen.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(screen, intent).setup();
    }

    /** Moves a bar the way a finger does: touch, move, release. */
    static void drag(SeekBar bar, int progress) throws Exception {
        // These tracking callbacks are not public, so reflection calls them; the screen's listener
        // then gets start, progress change and stop in the order a real touch produces.
        Method start = SeekBar.class.getDeclaredMethod("onStartTrackingTouch");
        Method stop = SeekBar.class.getDeclaredMethod("onStopTrackingTouch");
        start.setAccessible(true);
        stop.setAccessible(true);
        start.invoke(bar);
        bar.setProgress(progress);
        stop.invoke(bar);
    }

    static boolean checked(android.app.Activity a, int id) {
        return ((CheckBox) a.findViewById(id)).isChecked();
    }

    @Test
    public void configurationMenuOpensTheHubAndItsThreeScreens() {
        Main m = launch();
        // Drops the activity starts queued so far, so opened() below finds only the one that menu
        // item 1 causes.
        lastStarted();
        shadowOf(m).clickMenuItem(1);
        Parametres hub = opened(Parametres.class).get();
        hub.findViewById(R.id.monForfaitLayout).performClick();
        opened(forfaitTab.class);
        hub.findViewById(R.id.NotificationLayout).performClick();
        opened(config_notifications.class);
        hub.findViewById(R.id.OptionsLayout).performClick();
        opened(config_interface.class);
    }

    /** The plan screen, opened from the hub. */
    static ActivityController<forfaitTab> planScreen() {
        // Each call builds a new hub; its plan row starts forfaitTab.
        Robolectric.buildActivity(Parametres.class).setup().get().findViewById(R.id.monForfaitLayout).performClick();
        return opened(forfaitTab.class);
    }

    /** Clicks a row that opens a picker dialog, steps its first picker and presses OK. */
    static void pick(forfaitTab screen, int row, int pickerId, int steps) {
        // Each click on the picker's first child raises the value by one, as 1000 → 1024 after 24
        // steps shows; the credit and tier dialogs hold their picker under the billing-day
        // picker's id.
        screen.findViewById(row).performClick();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        NumberPicker picker = dialog.findViewById(pickerId);
        for (int i = 0; i < steps; i++) {
            picker.getChildAt(0).performClick();
        }
        press(dialog, AlertDialog.BUTTON_POSITIVE);
    }

    @Test
    public void planScreenStoresEachValueAndAsksForARefreshOnLeave() {
        ActivityController<forfaitTab> controller = planScreen();
        forfaitTab screen = controller.get();
        // The plan from @Before shows as 1000 Mo.
        assertEquals("1000 Mo", text(screen, R.id.creditDataTxt));

        pick(screen, R.id.creditDataLayout, R.id.jourFacturationPicker, 24);
        assertEquals("1024 Mo", text(screen, R.id.creditDataTxt));
        pick(screen, R.id.palierData, R.id.jourFacturationPicker, 10);
        assertEquals("10", text(screen, R.id.palierData));
        pick(screen, R.id.coutDataLayout, R.id.euroPicker, 2);
        assertEquals("2.0 EUR", text(screen, R.id.coutDataTxt));
        screen.findViewById(R.id.uniteData).performClick();
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
        assertEquals("Ko", text(screen, R.id.uniteData));
        // A click on the frame toggles its inner box; the box and then the frame again leave it
        // checked, which the saved plan confirms.
        screen.findViewById(R.id.chkDataIllimite).performClick();
        assertTrue(checked(screen, R.id.chkchkDataIllimite));
        screen.findViewById(R.id.chkchkDataIllimite).performClick();
        screen.findViewById(R.id.chkDataIllimite).performClick();
        // One step must move the billing day to the next, wrapping 31 to 1: a stored 31 gives 1, a
        // stored 5 gives 6.
        int day = new forfait(prefs(), app()).getJourFacturation() % 31 + 1;
        pick(screen, R.id.JourFacturationLayout, R.id.jourFacturationPicker, 1);
        assertEquals(day + "", text(screen, R.id.TxtJourFacturation));
        screen.findViewById(R.id.chkchkFacturation30jours).performClick();
        // Started services are cleared so the next one read is the refresh that leaving the screen
        // sends.
        shadowOf(app()).clearStartedServices();

        // Pausing and stopping the screen must store the values and start REFRESH_DATA.
        controller.pause().stop();
        Intent refresh = shadowOf(app()).getNextStartedService();
        assertEquals("REFRESH_DATA", refresh.getAction());
        forfait saved = new forfait(prefs(), app());
        assertEquals(1024, saved.getCreditData());
        assertEquals(10, (int) saved.getPalierData());
        assertEquals(2.0f, saved.getCoutData(), 0);
        assertEquals("Ko", saved.getUniteData());
        assertTrue(saved.hasDataIllimite());
        assertEquals(day, saved.getJourFacturation());
        assertEquals(1, saved.getFacturation30jours());
        // With 30-day billing the next reset falls 30 days after the last, within an hour; 30L
        // keeps 30 × 86400000 = 2592000000 from overflowing int.
        assertEquals(30L * 86400000, saved.getProchaineRaz() - saved.getDerniereRaz(), 3600000);

        forfaitTab again = planScreen().get();
        assertEquals("1024 Mo", text(again, R.id.creditDataTxt));
        assertEquals("Ko", text(again, R.id.uniteData));
        assertEquals(day + "", text(again, R.id.TxtJourFacturation));
        assertTrue(checked(again, R.id.chkchkDataIllimite));
        // Reopening must show each stored value; the 30-day setting is read here from
        // chkFacturation30jours.
        assertTrue(checked(again, R.id.chkFacturation30jours));
    }

    @Test
    public void costPickerOpensOnTheStoredThousandths() {
        // A cost of 2.3 opens as 2 and 300, the cents picker working in thousandths, and OK must
        // store 2.3 back exactly.
        plan(1000, f -> f.setCoutData(2.3f));
        forfaitTab screen = planScreen().get();
        screen.findViewById(R.id.coutDataLayout).performClick();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("2", ((NumberPicker) dialog.findViewById(R.id.euroPicker)).mText.getText().toString());
        assertEquals("300", ((NumberPicker) dialog.findViewById(R.id.centimePicker)).mText.getText().toString());
        press(dialog, AlertDialog.BUTTON_POSITIVE);
        assertEquals(2.3f, new forfait(prefs(), app()).getCoutData(), 0);
    }

    @Test
    public void countryComesFromTheNetworkFirstAndThePickerSetsItsCurrency() {
        // The network's country code is used first: "be" gives BELGIUM and EUR, stored under
        // country and devise.
        shadowOf((TelephonyManager) app().getSystemService(Context.TELEPHONY_SERVICE)).setNetworkCountryIso("be");
        forfaitTab screen = planScreen().get();
        assertEquals("BELGIUM", text(screen, R.id.TxtPays));
        assertEquals("be", prefs().getString("country", ""));
        assertEquals("EUR", prefs().getString("devise", ""));

        screen.findViewById(R.id.paysLayout).performClick();
        // Item 43 of the country list is expected to be Switzerland; choosing it also switches the
        // currency shown with the unset cost, and a reopened screen keeps it.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(43);
        assertEquals("SWITZERLAND", text(screen, R.id.TxtPays));
        assertEquals("ch", prefs().getString("country", ""));
        assertEquals("CHF", prefs().getString("devise", ""));
        assertEquals("0.0 CHF", text(screen, R.id.coutDataTxt));
        assertEquals("SWITZERLAND", text(planScreen().get(), R.id.TxtPays));
    }

    /** The notification screen, opened from the hub. */
    static config_notifications notificationScreen() {
        Robolectric.buildActivity(Parametres.class).setup().get().findViewById(R.id.NotificationLayout).performClick();
        return opened(config_notifications.class).get();
    }

    @Test
    public void notificationSettingsAreSavedAndReadBack() throws Exception {
        config_notifications screen = notificationScreen();
        // Unchecking the gauge disables its threshold bar; checking it again enables it.
        screen.findViewById(R.id.chkAffichageJauge).performClick();
        assertFalse(screen.findViewById(R.id.skbNotifsVoix).isEnabled());
        screen.findViewById(R.id.chkAffichageJauge).performClick();
        assertTrue(screen.findViewById(R.id.skbNotifsVoix).isEnabled());
        // A drag to 40 sets the gauge threshold; 60 and 5 then set the alert threshold and the
        // out-of-plan step in euros.
        drag(screen.findViewById(R.id.skbNotifsVoix), 40);
        assertEquals("Jauge affichée à partir de 40%", text(screen, R.id.txtNotifVoix));
        drag(screen.findViewById(R.id.skbAlerteVoix), 60);
        drag(screen.findViewById(R.id.skbNotifsHF), 5);
        assertEquals("Alerte hors forfait tous les 5 €", text(screen, R.id.chkAffichageAlertesHF));
        assertTrue(checked(screen, R.id.chkAffichageAlertesHF));
        // The repeated and one-time out-of-plan alerts exclude each other: checking one clears the
        // other.
        screen.findViewById(R.id.chkAffichageAlertesHFonce).performClick();
        assertFalse(checked(screen, R.id.chkAffichageAlertesHF));
        screen.findViewById(R.id.chkAffichageAlertesHF).performClick();
        assertFalse(checked(screen, R.id.chkAffichageAlertesHFonce));
        // Leaves the gauge unchecked, which the reopened screen must show.
        screen.findViewById(R.id.chkAffichageJauge).performClick();

        // The values are in preferences before the screen is left.
        assertEquals(40, prefs().getInt("seuilNotifVoix", 0));
        assertEquals(60, prefs().getInt("seuilAlerteVoix", 0));
        assertEquals(5, prefs().getInt("palierAlerteHF", 0));
        config_notifications again = notificationScreen();
        assertFalse(checked(again, R.id.chkAffichageJauge));
        assertEquals(40, ((SeekBar) again.findViewById(R.id.skbNotifsVoix)).getProgress());
        assertEquals("Alerte à partir de 60%", text(again, R.id.txtAlerteVoix));
        assertEquals("Alerte hors forfait tous les 5 €", text(again, R.id.chkAffichageAlertesHF));
        assertTrue(checked(again, R.id.chkAffichageAlertesHF));
        assertFalse(checked(again, R.id.chkAffichageAlertesHFonce));
    }

    /** The options screen, opened from the hub. */
    static config_interface optionsScreen() {
        Robolectric.buildActivity(Parametres.class).setup().get().findViewById(R.id.OptionsLayout).performClick();
        return opened(config_interface.class).get();
    }

    /** The repeating alarm armed for a service action. */
    static ShadowAlarmManager.ScheduledAlarm alarm(String action) {
        ShadowAlarmManager alarms = shadowOf((AlarmManager) app().getSystemService(Context.ALARM_SERVICE));
        // Returns the first scheduled alarm whose PendingIntent holds the action, or null if none
        // does.
        for (ShadowAlarmManager.ScheduledAlarm a : alarms.getScheduledAlarms()) {
            if (action.equals(shadowOf(a.operation).getSavedIntent().getAction())) {
                return a;
            }
        }
        return null;
    }

    @Test
    public void optionsAreSavedReadBackAndTheIntervalsReArmTheirAlarms() throws Exception {
        config_interface screen = optionsScreen();
        // Interval bars show progress plus one minute: the default reads 5mn, progress 9 gives
        // 10mn and 59 gives 60mn.
        assertEquals("Rafraîchissement du forfait : 5mn", text(screen, R.id.txtIntervalleData));
        drag(screen.findViewById(R.id.skbIntervalleData), 9);
        assertEquals("Rafraîchissement du forfait : 10mn", text(screen, R.id.txtIntervalleData));
        drag(screen.findViewById(R.id.skbIntervalleDataApp), 59);
        // The alarms are polled for rather than read at once; the new intervals are 600000 ms, ten
        // minutes, and 3600000 ms, sixty.
        idleUntil(() -> alarm("REFRESH_DATA") != null && alarm("REFRESH_DATA_APP") != null);
        assertEquals(600000, alarm("REFRESH_DATA").interval);
        assertEquals(3600000, alarm("REFRESH_DATA_APP").interval);

        int[] frames = {R.id.lchkAffichageJaugeSMS, R.id.lchkAffichageJaugeMMS, R.id.lchkAffichageJaugeData,
            R.id.lchkAffichageFiligrane, R.id.lchkStats, R.id.lchkRefreshWData};
        // Each frame click toggles the box inside it: the SMS, MMS, Data and Filigrane boxes end
        // checked, chkStats and chkRefreshWData unchecked, matching the stored flags below.
        for (int frame : frames) {
            screen.findViewById(frame).performClick();
        }
        assertTrue(prefs().getBoolean("hideJaugeSMS", false));
        assertTrue(prefs().getBoolean("hideJaugeFiligrane", false));
        assertFalse(prefs().getBoolean("synchro_active", true));
        assertFalse(prefs().getBoolean("activeWData", true));

        config_interface again = optionsScreen();
        assertEquals("Rafraîchissement des applications : 60mn", text(again, R.id.txtIntervalleDataApp));
        assertEquals(9, ((SeekBar) again.findViewById(R.id.skbIntervalleData)).getProgress());
        int[] boxes = {R.id.chkAffichageJaugeSMS, R.id.chkAffichageJaugeMMS, R.id.chkAffichageJaugeData, R.id.chkAffichageFiligrane};
        for (int box : boxes) {
            assertTrue(checked(again, box));
        }
        assertFalse(checked(again, R.id.chkStats));
        assertFalse(checked(again, R.id.chkRefreshWData));
        // chkRefreshWHF, which no frame click touched, must still be checked.
        assertTrue(checked(again, R.id.chkRefreshWHF));
    }
}
