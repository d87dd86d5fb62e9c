package com.dratelio.suividata;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.drawable.ColorDrawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.dratelio.suividata.utils.forfait;

import java.lang.reflect.Field;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.CountDownLatch;
import java.util.function.BooleanSupplier;
import java.util.function.Consumer;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowTrafficStats;

/** What the device does around the app in the tests: installs, launches, readings, waiting. */
final class Host {
    private Host() {}

    static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    static SharedPreferences prefs() {
        return app().getSharedPreferences("PreferencesSuiviForfait", 0);
    }

    /** Runs the main looper until the condition holds; the app works on its own threads. */
    static void idleUntil(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 15000;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return;
            }
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
        fail("condition not reached");
    }

    static void install(String pkg, int uid, String label) {
        PackageInfo info = new PackageInfo();
        info.packageName = pkg;
        info.versionName = "1";
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = pkg;
        info.applicationInfo.uid = uid;
        info.applicationInfo.nonLocalizedLabel = label;
        shadowOf(app().getPackageManager()).installPackage(info);
        shadowOf(app().getPackageManager()).setApplicationIcon(pkg, new ColorDrawable(0xFF3366CC));
    }

    /** The activity that the app started last. */
    static Intent lastStarted() {
        Intent last = shadowOf(app()).peekNextStartedActivity();
        while (shadowOf(app()).getNextStartedActivity() != null) {
            // the older ones are dropped
        }
        return last;
    }

    /** The active connection becomes Wi-Fi or mobile. */
    static void network(int type) {
        ConnectivityManager cm = (ConnectivityManager) app().getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(
                NetworkInfo.DetailedState.CONNECTED, type, 0, true, NetworkInfo.State.CONNECTED));
    }

    /** Android starts the service for a start request: created, then handed the request. */
    static ServiceController<SuiviForfaitService> run(Intent request) {
        ServiceController<SuiviForfaitService> service = Robolectric.buildService(SuiviForfaitService.class, request).create();
        handOn(service, request);
        return service;
    }

    /** The running service is handed a start request; waits for the work it schedules and starts. */
    static void handOn(ServiceController<SuiviForfaitService> service, Intent request) {
        service.withIntent(request).startCommand(0, 1);
        CountDownLatch done = new CountDownLatch(1);
        try {
            Field field = SuiviForfaitService.class.getDeclaredField("timerUpdate");
            field.setAccessible(true);
            ((Timer) field.get(null)).schedule(new TimerTask() {
                public void run() {
                    done.countDown();
                }
            }, 600);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
        idleUntil(() -> done.getCount() == 0 && !working(SuiviForfaitService.class));
    }

    /** Whether threads that the class started are still running. */
    static boolean working(Class<?> owner) {
        for (Thread t : Thread.getAllStackTraces().keySet()) {
            if (t.isAlive() && t.getClass().getName().startsWith(owner.getName() + "$")) {
                return true;
            }
        }
        return false;
    }

    /** Presses a dialog button; the dialog hands the click on through the main looper. */
    static void press(AlertDialog dialog, int which) {
        dialog.getButton(which).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    static Main launch() {
        Intent home = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
        return Robolectric.buildActivity(Main.class, home).setup().get();
    }

    /** The first launch: the plan screen opens, the database and the package list are made. */
    static void install() {
        // Robolectric runs no resetter of the test's own shadow: the per-uid counters start empty here.
        HostTrafficStats.reset();
        launch();
        idleUntil(() -> count("select * from applications") > 0);
    }

    /** The plan as the plan screen stores it, through forfait. */
    static forfait plan(int creditMb, Consumer<forfait> more) {
        forfait f = new forfait(prefs(), app());
        f.setCreditData(creditMb);
        more.accept(f);
        f.syncWithDatabase();
        return f;
    }

    static SQLiteDatabase db() {
        return app().openOrCreateDatabase("suiviForfaitDb", Context.MODE_PRIVATE, null);
    }

    /** The mobile counters move to these figures and are read as the service reads them. */
    static void mobile(int rx, int tx) {
        ShadowTrafficStats.setMobileRxBytes(rx);
        ShadowTrafficStats.setMobileTxBytes(tx);
        SQLiteDatabase db = db();
        new forfait(prefs(), app()).updateConsoData(db, (long) rx, (long) tx);
        db.close();
    }

    /** A reading of one uid's counters on a network (1 mobile, -1 Wi-Fi), stored as the refresh stores it. */
    static void appReading(int uid, String pkg, int network, long rx, long tx) {
        SQLiteDatabase db = db();
        new forfait(prefs(), app()).updateConsoAppData(db, rx, tx, network, uid, pkg);
        db.close();
    }

    static int count(String sql, String... args) {
        SQLiteDatabase db = db();
        try (Cursor c = db.rawQuery(sql, args)) {
            return c.getCount();
        } catch (Exception e) {
            return 0;
        } finally {
            db.close();
        }
    }

    static long number(String sql, String... args) {
        SQLiteDatabase db = db();
        try (Cursor c = db.rawQuery(sql, args)) {
            c.moveToFirst();
            return c.getLong(0);
        } finally {
            db.close();
        }
    }

    static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    /** Every text on a view tree, in order. */
    static String texts(View v) {
        StringBuilder out = new StringBuilder();
        if (v.getVisibility() == View.VISIBLE) {
            if (v instanceof TextView && ((TextView) v).getText().length() > 0) {
                out.append(((TextView) v).getText()).append('\n');
            }
            if (v instanceof ViewGroup) {
                for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                    out.append(texts(((ViewGroup) v).getChildAt(i)));
                }
            }
        }
        return out.toString();
    }
}
