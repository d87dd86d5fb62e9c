/*
 * Drives SuiviForfaitService, its receivers and the gauge widget through intents, and checks what
 * they leave in the database, the preferences, the notifications and the broadcasts. Each test
 * starts from installed: an app under uid VIDEO, a mobile connection and a 1000 Mo plan whose
 * billing day lies half way back. A controller returned by run takes later requests through
 * handOn, and refresh sets the mobile counters first. Notifications are read by id: 1 for the
 * gauge and 5 for the out-of-plan alert.
 */
package com.dratelio.suividata;

import static com.dratelio.suividata.Host.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RemoteViews;

import com.dratelio.suividata.utils.forfait;

import java.util.Calendar;
import java.util.GregorianCalendar;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowTrafficStats;

/** The service, the receivers and the widget, started the way Android starts them. */
@RunWith(RobolectricTestRunner.class)
public class BackgroundTest {
    /**
     * Binary megabyte, 1048576 bytes: 300 * MB of traffic in a 1000 Mo plan shows as 30% used and
     * "700.00Mo" remaining.
     */
    static final int MB = 1 << 20;
    /**
     * The uid of the installed test app; per-app readings are stored and queried under this uid.
     */
    static final int VIDEO = 10100;

    @Before
    public void installed() {
        install("com.example.video", VIDEO, "Video");
        network(ConnectivityManager.TYPE_MOBILE);
        install();
        // The billing day comes from MainScreenTest, so the current period has started and has not
        // yet ended.
        plan(1000, f -> f.setJourFacturation(MainScreenTest.billingDayHalfWayBack()));
    }

    /**
     * An explicit intent to the service; the action alone chooses the work it does.
     */
    static Intent request(String action) {
        return new Intent(app(), SuiviForfaitService.class).setAction(action);
    }

    static NotificationManager notifications() {
        return (NotificationManager) app().getSystemService(Context.NOTIFICATION_SERVICE);
    }

    static Notification gauge() {
        return shadowOf(notifications()).getNotification(1);
    }

    static String title(Notification n) {
        return n.extras.getCharSequence(Notification.EXTRA_TITLE).toString();
    }

    static String message(Notification n) {
        return n.extras.getCharSequence(Notification.EXTRA_TEXT).toString();
    }

    /** The counters move and a REFRESH_DATA request is handled. */
    static void refresh(ServiceController<SuiviForfaitService> service, int rx, int tx) {
        // The counters are set to absolute values, not increments; the service stores the rise
        // since its previous reading.
        ShadowTrafficStats.setMobileRxBytes(rx);
        ShadowTrafficStats.setMobileTxBytes(tx);
        handOn(service, request("REFRESH_DATA"));
    }

    @Test
    public void refreshStoresTheCounterRiseAndShowsTheGauge() {
        // The first request records one reading at the counters' starting values. The refresh to
        // 200 + 100 MB then counts 300 of 1000 Mo, which gives 30% used and 700 Mo left.
        ServiceController<SuiviForfaitService> service = run(request("REFRESH_DATA"));
        assertEquals(1, count("select * from data_volume"));
        refresh(service, 200 * MB, 100 * MB);
        Notification n = gauge();
        assertEquals("Data consommées : 30%", title(n));
        assertEquals("Restant : 700.00Mo sur 1000Mo", message(n));
        assertEquals(R.drawable.ics_data_70, n.icon);

        // At 600 + 200 = 800 MB, 200 Mo is left. The stored pourcentageData is therefore the share
        // remaining (20), not the share used, and warnData is now set.
        refresh(service, 600 * MB, 200 * MB);
        assertEquals(R.drawable.ics_data_20_warn, gauge().icon);
        assertEquals(20, prefs().getInt("pourcentageData", 0));
        assertTrue(prefs().getBoolean("warnData", false));
        assertEquals(200, prefs().getInt("restantData", 0));
        // Only the last broadcast is checked, because earlier refreshes also broadcast. Its action
        // joins the remaining percent and the warn flag with an underscore: "20_true".
        Intent widget = shadowOf(app()).getBroadcastIntents().get(shadowOf(app()).getBroadcastIntents().size() - 1);
        assertEquals(new ComponentName(app(), WidgetJaugeData.class), widget.getComponent());
        assertEquals("20_true", widget.getAction());
    }

    @Test
    public void gaugeFollowsItsSettingsAndShowsTheOverrun() {
        // Out-of-plan traffic costs 1.5 per tier of 100 Mo.
        plan(1000, f -> {
            f.setCoutData(1.5f);
            f.setPalierData(100);
        });
        ServiceController<SuiviForfaitService> service = run(request("REFRESH_DATA"));
        // With both thresholds at 90, the gauge stays off at 500 of 1000 Mo (50%). At 1200 MB it
        // shows 120%, and the 200 Mo over the plan is 2 tiers * 1.5 = 3.00 €.
        prefs().edit().putInt("seuilNotifVoix", 90).putInt("seuilAlerteVoix", 90).commit();
        refresh(service, 500 * MB, 0);
        assertNull(gauge());

        refresh(service, 1200 * MB, 0);
        Notification n = gauge();
        assertEquals(R.drawable.ics_data_depass, n.icon);
        assertEquals("Data consommées : 120%", title(n));
        assertEquals("200.00Mo au-delà du forfait : 3.00 € hors forfait", message(n));

        // With unlimited data the overrun of 1300 - 1000 = 300 Mo is reported with one decimal and
        // no cost.
        plan(1000, f -> f.setDataIllimite(1));
        refresh(service, 1300 * MB, 0);
        assertEquals(R.drawable.ics_data_warn, gauge().icon);
        assertEquals("Consommation internet au-delà du forfait : 300.0Mo", message(gauge()));

        // Turning showJaugeVoix off removes the gauge even though usage is past the plan.
        prefs().edit().putBoolean("showJaugeVoix", false).commit();
        refresh(service, 1400 * MB, 0);
        assertNull(gauge());
    }

    static Notification outOfPlanAlert() {
        return shadowOf(notifications()).getNotification(5);
    }

    @Test
    public void outOfPlanAlertsComeByTierOrOnce() {
        // Each 100 Mo over costs 1.0, and alerts come at every 2 EUR. At 1100 MB the 100 Mo over
        // costs 1 EUR, under the first tier. At 1300 MB the 300 Mo over costs 3 EUR, which passes
        // 2 and posts the alert.
        plan(1000, f -> {
            f.setCoutData(1.0f);
            f.setPalierData(100);
        });
        prefs().edit().putString("devise", "EUR").putInt("palierAlerteHF", 2).commit();
        ServiceController<SuiviForfaitService> service = run(request("REFRESH_DATA"));
        refresh(service, 1100 * MB, 0);
        assertNull("1 EUR is under the first 2 EUR tier", outOfPlanAlert());
        refresh(service, 1300 * MB, 0);
        assertEquals("Total hors forfait : 3.00 EUR", message(outOfPlanAlert()));
        // Clearing the notifications first means a null afterwards proves that no new alert was
        // posted.
        notifications().cancelAll();
        refresh(service, 1350 * MB, 0);
        assertNull("still in the same tier", outOfPlanAlert());

        // In once-only mode, with the shown flag and the last amount reset, the next overrun
        // alerts once (1400 MB gives 400 Mo and 4.00 EUR). The larger overrun at 1600 MB raises
        // nothing more.
        prefs().edit().putBoolean("alerteHFOnce", true).putBoolean("afficheAlertePalierHF", false).putFloat("dernierHF", 0).commit();
        refresh(service, 1400 * MB, 0);
        assertEquals("Total hors forfait : 4.00 EUR", message(outOfPlanAlert()));
        notifications().cancelAll();
        refresh(service, 1600 * MB, 0);
        assertNull("once only", outOfPlanAlert());
    }

    @Test
    public void perAppRefreshStoresReadingsUnderTheRecordedNetwork() {
        // The first per-app reading stores rows but counts no traffic. The move from 5+1 to 7+2 MB
        // then adds 2 + 1 = 3 MB under interface 1, the value written while on mobile.
        HostTrafficStats.setUid(VIDEO, 5 * MB, MB);
        ServiceController<SuiviForfaitService> service = run(request("REFRESH_DATA_APP"));
        assertTrue(count("select * from data_volume_app where uid=?", "" + VIDEO) > 0);
        assertEquals(0, number("select sum(tx+rx) from data_volume_app where uid=?", "" + VIDEO));

        HostTrafficStats.setUid(VIDEO, 7 * MB, 2 * MB);
        handOn(service, request("REFRESH_DATA_APP"));
        assertEquals(3 * MB, number("select sum(tx+rx) from data_volume_app where uid=? and interface=1", "" + VIDEO));

        // The reading right after the switch to wifi (rx 7 to 8 MB) is stored under interface 1,
        // so interface 1 totals 3 + 1 = 4 MB. The next rise, 8 to 12 MB, is stored under -1, the
        // value recorded for wifi.
        network(ConnectivityManager.TYPE_WIFI);
        app().sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        HostTrafficStats.setUid(VIDEO, 8 * MB, 2 * MB);
        handOn(service, request("REFRESH_DATA_APP"));
        assertEquals(-1, prefs().getInt("previous_network_type", 0));
        HostTrafficStats.setUid(VIDEO, 12 * MB, 2 * MB);
        handOn(service, request("REFRESH_DATA_APP"));
        assertEquals(4 * MB, number("select sum(tx+rx) from data_volume_app where uid=? and interface=-1", "" + VIDEO));
        assertEquals(4 * MB, number("select sum(tx+rx) from data_volume_app where uid=? and interface=1", "" + VIDEO));
    }

    @Test
    public void packageListHasOneRowPerUid() {
        // Two packages share uid 10200; the list keeps one row for that uid and still one row for
        // the video app.
        install("com.example.shared.one", 10200, "One");
        install("com.example.shared.two", 10200, "Two");
        run(request("LIST_PACKAGES"));
        assertEquals(1, count("select * from applications where uid=10200"));
        assertEquals(1, count("select * from applications where package_name='com.example.video'"));
    }

    @Test
    public void anEndedPeriodIsSavedOnceAndTheNextFollowsTheBillingDay() {
        ServiceController<SuiviForfaitService> service = run(request("REFRESH_DATA"));
        refresh(service, 3 * MB, 0);
        Calendar ended = new GregorianCalendar();
        ended.add(Calendar.DAY_OF_MONTH, -10);
        plan(1000, p -> {
            p.setFacturation30jours(1);
            p.setDerniereRaz(ended.getTimeInMillis() - 30L * 86400000);
            p.setProchaineRaz(ended.getTimeInMillis());
            p.setCoutData(1.0f);
            p.setPalierData(100);
        });
        // The ended period had its full-plan alert and out-of-plan alerts up to the second 2 EUR tier.
        prefs().edit().putBoolean("alerte3Gfull", true).putString("devise", "EUR").putInt("palierAlerteHF", 2).putInt("dernierPalierHF", 2).commit();
        refresh(service, 4 * MB, 0);
        refresh(service, 5 * MB, 0);

        assertEquals(1, count("select * from historique_periode"));
        assertEquals(ended.getTimeInMillis(), number("select date_facturation from historique_periode"));
        assertEquals(4 * MB, number("select consomme_data from historique_periode"));
        assertFalse(prefs().getBoolean("alerte3Gfull", true));
        forfait now = new forfait(prefs(), app());
        assertEquals(ended.get(Calendar.DAY_OF_MONTH), now.getJourFacturation());
        Calendar start = new GregorianCalendar();
        start.setTimeInMillis(now.getDerniereRaz());
        assertEquals(ended.get(Calendar.DAY_OF_YEAR), start.get(Calendar.DAY_OF_YEAR));
        // A one-hour tolerance allows for a daylight-saving change inside the 30 days.
        assertEquals(30L * 86400000, now.getProchaineRaz() - now.getDerniereRaz(), 3600000);

        // The alert comes at the first 2 EUR tier, so the tier of 2 carried by the ended period
        // was reset along with alerte3Gfull.
        refresh(service, 1200 * MB, 0);
        assertEquals("the new period alerts at its first tier", "Total hors forfait : 2.00 EUR", message(outOfPlanAlert()));
    }

    @Test
    public void aPeriodFoundEndedAtStartIsSavedWithItsConsumption() {
        Calendar ended = new GregorianCalendar();
        ended.add(Calendar.DAY_OF_MONTH, -10);
        mobile(0, 0);
        mobile(4 * MB, 0);
        SQLiteDatabase db = db();
        db.execSQL("update data_volume set date_releve=?", new Object[] {ended.getTimeInMillis() - 86400000});
        db.close();
        plan(1000, p -> {
            p.setDerniereRaz(ended.getTimeInMillis() - 30L * 86400000);
            p.setProchaineRaz(ended.getTimeInMillis());
        });
        run(request("REFRESH_DATA"));
        assertEquals(4 * MB, number("select consomme_data from historique_periode"));
    }

    @Test
    public void serviceArmsBothRepeatingAlarmsWithTheConfiguredIntervals() {
        // Intervals in milliseconds: 2 and 4 minutes, checked on the alarms armed for each action.
        prefs().edit().putInt("INTERVALLE_RAFRAICHISSEMENT_DATA", 120000).putInt("INTERVALLE_RAFRAICHISSEMENT_DATA_APP", 240000).commit();
        run(request("REFRESH_DATA"));
        assertEquals(120000, SettingsTest.alarm("REFRESH_DATA").interval);
        assertEquals(240000, SettingsTest.alarm("REFRESH_DATA_APP").interval);
    }

    /** The last start request made for a service class, if any; the requests are then forgotten. */
    static Intent startedService(Class<?> service) {
        // The last match wins, and clearing the requests means each later call sees only newer
        // ones; null when no request was made for the class.
        Intent last = null;
        for (Intent i : shadowOf(app()).getAllStartedServices()) {
            if (i.getComponent().getClassName().equals(service.getName())) {
                last = i;
            }
        }
        shadowOf(app()).clearStartedServices();
        return last;
    }

    @Test
    public void receiversAskTheServiceForTheirWork() {
        // Clearing first leaves the boot receiver's request as the only one. It has no action, yet
        // running it still records a reading.
        shadowOf(app()).clearStartedServices();
        app().sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        shadowOf(android.os.Looper.getMainLooper()).idle();
        Intent boot = startedService(SuiviForfaitService.class);
        assertNull(boot.getAction());
        ShadowTrafficStats.setMobileRxBytes(MB);
        ShadowTrafficStats.setMobileTxBytes(0);
        run(boot);
        assertEquals(1, count("select * from data_volume"));

        // Robolectric registers the manifest's receivers with their actions only, so the package
        // broadcast, which carries its package: data, is handed to the receiver that it finds.
        Intent added = new Intent(Intent.ACTION_PACKAGE_ADDED, Uri.parse("package:com.example.new"));
        for (BroadcastReceiver receiver : shadowOf(app()).getReceiversForIntent(added)) {
            receiver.onReceive(app(), added);
        }
        assertEquals("LIST_PACKAGES", startedService(SuiviForfaitService.class).getAction());

        // With wifi already recorded as -1, a wifi broadcast asks for nothing. The switch to
        // mobile stores 1 as the current type and asks for a per-app refresh.
        prefs().edit().putInt("previous_network_type", -1).commit();
        network(ConnectivityManager.TYPE_WIFI);
        app().sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        shadowOf(android.os.Looper.getMainLooper()).idle();
        assertNull("same type as before", startedService(SuiviForfaitService.class));
        network(ConnectivityManager.TYPE_MOBILE);
        app().sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        shadowOf(android.os.Looper.getMainLooper()).idle();
        assertEquals(1, prefs().getInt("current_network_type", 0));
        assertEquals("REFRESH_DATA_APP", startedService(SuiviForfaitService.class).getAction());
    }

    /** The widget's views as the home screen shows them. */
    static View widget() {
        // A freshly created UpdateService builds the views, and apply inflates them into a
        // throwaway parent as the home screen would.
        WidgetJaugeData.UpdateService update = Robolectric.buildService(WidgetJaugeData.UpdateService.class).create().get();
        RemoteViews views = update.buildUpdate(update);
        return views.apply(app(), new FrameLayout(app()));
    }

    static int image(View widget, int id) {
        // The resource id the ImageView's drawable was created from, compared with the expected
        // drawable ids.
        return shadowOf(((ImageView) widget.findViewById(id)).getDrawable()).getCreatedFromResId();
    }

    @Test
    public void widgetShowsTheLevelWarningSmileyAndRemainderAndOpensMain() {
        ServiceController<SuiviForfaitService> service = run(request("REFRESH_DATA"));
        shadowOf(app()).clearStartedServices();
        // At 800 MB used, 200 Mo or 20% is left: the 20 background, the warning visible, the
        // smiley hidden and " 200Mo " as the text.
        refresh(service, 600 * MB, 200 * MB);
        assertNotNull(startedService(WidgetJaugeData.UpdateService.class));
        View w = widget();
        assertEquals(R.drawable.bg_widget_20, image(w, R.id.Jauge));
        assertEquals(View.VISIBLE, w.findViewById(R.id.warning).getVisibility());
        assertEquals(View.GONE, w.findViewById(R.id.smiley).getVisibility());
        assertEquals(" 200Mo ", ((android.widget.TextView) w.findViewById(R.id.widgetVoixText)).getText().toString());
        lastStarted();
        w.findViewById(R.id.Jauge).performClick();
        assertEquals(Main.class.getName(), lastStarted().getComponent().getClassName());

        // At 1300 MB the plan is overrun, so the background turns red and the smiley shows.
        refresh(service, 1100 * MB, 200 * MB);
        w = widget();
        assertEquals(R.drawable.bg_widget_red, image(w, R.id.Jauge));
        assertEquals(View.VISIBLE, w.findViewById(R.id.smiley).getVisibility());
    }
}
