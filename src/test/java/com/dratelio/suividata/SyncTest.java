/*
 * Checks, under Robolectric, that a per-app refresh of SuiviForfaitService posts the previous
 * day's per-app figures to a local SyncServer at most once a day. It also checks that a server
 * holding another secret refuses them, and that the synchro_active and synchro_wifi preferences
 * hold sending back. Each test calls serve first, which points the static onlineSyncUrl at the
 * server. stop then restores the URL and shuts the server, so a test that skipped serve would fail
 * there on a null server.
 */
package com.dratelio.suividata;

import static com.dratelio.suividata.Host.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.telephony.TelephonyManager;

import java.math.BigInteger;
import java.security.MessageDigest;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.Map;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;

import syncserver.SyncServer;

/** Statistics sharing after a per-app refresh, against the sync server replacement. */
@RunWith(RobolectricTestRunner.class)
public class SyncTest {
    static final String DEVICE = "356938035643809";
    private final String defaultUrl = SuiviForfaitService.onlineSyncUrl;
    private SyncServer server;

    @Before
    public void installed() {
        install("com.example.video", 10100, "Video");
        network(ConnectivityManager.TYPE_MOBILE);
        install();
        plan(1000, f -> {});
        shadowOf((TelephonyManager) app().getSystemService(Context.TELEPHONY_SERVICE)).setDeviceId(DEVICE);
    }

    @After
    public void stop() {
        // Restored because onlineSyncUrl is static and would otherwise carry over into later
        // tests.
        SuiviForfaitService.onlineSyncUrl = defaultUrl;
        server.stop();
    }

    void serve(String secret) throws Exception {
        // Port 0 lets the system pick a free loopback port, and url() reports the port chosen.
        server = new SyncServer(0, secret);
        SuiviForfaitService.onlineSyncUrl = server.url();
    }

    static String secret() {
        // Joins three app string resources in this order; the server must hold the same text for
        // both the signature and the AES key to match.
        return app().getString(R.string.val1) + app().getString(R.string.test2) + app().getString(R.string.bogus);
    }

    static String day(int offset) {
        Calendar c = new GregorianCalendar();
        c.add(Calendar.DAY_OF_MONTH, offset);
        // Calendar months count from 0, hence the +1. For example, offset -1 on 1 March gives the
        // last day of February, since add rolls the month over.
        return String.format("%d-%02d-%02d", c.get(Calendar.YEAR), c.get(Calendar.MONTH) + 1, c.get(Calendar.DAY_OF_MONTH));
    }

    /** The device id as the app sends it. */
    static String device() throws Exception {
        // %032x left-pads the hex to 32 digits, which BigInteger alone would not do when the
        // digest starts with zero bits.
        return String.format("%032x", new BigInteger(1, MessageDigest.getInstance("MD5").digest(DEVICE.getBytes())));
    }

    static Intent perAppRefresh() {
        return new Intent(app(), SuiviForfaitService.class).setAction("REFRESH_DATA_APP");
    }

    @Test
    public void yesterdaysFiguresAreSharedOnceADay() throws Exception {
        serve(secret());
        ServiceController<SuiviForfaitService> service = run(perAppRefresh());
        // A second refresh on the same day must not post again, which the count of 1 checks.
        handOn(service, perAppRefresh());

        assertEquals(1, server.requests());
        Map<String, long[]> apps = server.day(device(), day(-1));
        // The video app has no traffic, so tx and rx are both expected to be 0.
        assertArrayEquals(new long[] {0, 0}, apps.get("com.example.video"));
        assertTrue(apps.containsKey("com.dratelio.suividata"));
        assertEquals(day(0), prefs().getString("derniere_sync_app", ""));
    }

    @Test
    public void aWrongSignatureIsRefusedAndTheDayStaysToDo() throws Exception {
        serve("another secret");
        run(perAppRefresh());
        // The app did call, but the refused request must record nothing and leave
        // derniere_sync_app unset, so the day stays to be sent.
        assertTrue(server.requests() > 0);
        assertNull(server.day(device(), day(-1)));
        assertEquals("", prefs().getString("derniere_sync_app", ""));
    }

    @Test
    public void nothingIsSentWhenSharingIsOffOrWaitsForWifi() throws Exception {
        serve(secret());
        prefs().edit().putBoolean("synchro_active", false).commit();
        ServiceController<SuiviForfaitService> service = run(perAppRefresh());
        prefs().edit().putBoolean("synchro_active", true).putBoolean("synchro_wifi", true).commit();
        handOn(service, perAppRefresh());
        assertEquals(0, server.requests());

        network(ConnectivityManager.TYPE_WIFI);
        handOn(service, perAppRefresh());
        assertEquals(1, server.requests());
    }
}
