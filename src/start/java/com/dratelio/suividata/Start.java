/*
 * Runs as a JUnit test under Robolectric with native graphics. Each pass of the loop sets up the
 * activity named by the pending intent and lets the main looper settle. It then starts every
 * queued service request and settles after each one, and finally takes the next requested
 * activity, stopping the one before. The loop ends when no activity is asked for. The last
 * controller is the screen whose texts are printed and whose window is drawn to a PNG.
 */
package com.dratelio.suividata;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.app.Service;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;

import java.io.File;
import java.io.FileOutputStream;
import java.util.HashMap;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

/**
 * Starts the app on the Robolectric host as a fresh install: the launcher's intent opens the
 * launcher activity, then each activity and service that the app asks for is started as Android
 * would start it. Prints the texts of the screen it ends on and saves it as target/screen.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Start {
    /**
     * One controller per service class, so a second request for the same class reaches the
     * instance already created instead of creating another.
     */
    private final Map<Class<?>, ServiceController<? extends Service>> services = new HashMap<>();

    @Test
    public void start() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        Intent next = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        ActivityController<? extends Activity> top = null;
        while (next != null) {
            if (top != null) {
                // The previous activity is paused and stopped before the next is set up, so its
                // lifecycle matches being moved to the back.
                top.pause().stop();
            }
            top = Robolectric.buildActivity(Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class), next).setup();
            settle();
            // A service may post work or queue further requests, so the looper settles after each
            // start before the queue is read again.
            for (Intent svc = shadowOf(app).getNextStartedService(); svc != null; svc = shadowOf(app).getNextStartedService()) {
                startService(svc);
                settle();
            }
            next = shadowOf(app).getNextStartedActivity();
        }
        Activity screen = top.get();
        System.out.println("Screen: " + screen.getClass().getSimpleName());
        System.out.print(Host.texts(screen.getWindow().getDecorView()));
        // A dialog has its own window, so its texts are read from that window apart from the
        // activity's.
        Dialog dialog = ShadowDialog.getLatestDialog();
        if (dialog != null && dialog.isShowing()) {
            System.out.print(Host.texts(dialog.getWindow().getDecorView()));
        }
        View decor = screen.getWindow().getDecorView();
        // The bitmap takes the decor view's laid-out size, and drawing into a canvas on it renders
        // the whole window, which gives real pixels under the native graphics mode.
        Bitmap shot = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
        decor.draw(new Canvas(shot));
        // The path is relative to the working directory, and the target directory must already
        // exist or the stream cannot be opened.
        File file = new File("target/screen.png");
        try (FileOutputStream out = new FileOutputStream(file)) {
            shot.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Screenshot: " + file.getAbsolutePath());
    }

    /** A service is created once, then handed each start request. */
    private void startService(Intent request) throws ClassNotFoundException {
        Class<? extends Service> type = Class.forName(request.getComponent().getClassName()).asSubclass(Service.class);
        ServiceController<? extends Service> service = services.get(type);
        if (service == null) {
            service = Robolectric.buildService(type, request).create();
            services.put(type, service);
        }
        service.withIntent(request).startCommand(0, services.size());
    }

    /** Lets the app's threads and posted work finish. */
    private static void settle() throws InterruptedException {
        // Fifty rounds of idling with a 20 ms sleep give background threads about a second to post
        // their results. The last idle runs anything they posted during the final sleep.
        for (int i = 0; i < 50; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        shadowOf(Looper.getMainLooper()).idle();
    }
}
