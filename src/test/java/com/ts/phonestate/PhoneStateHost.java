/*
 * Runs the app under Robolectric from MainActivity to the service the manifest resolves, after
 * copying the host's available memory into the shadow ActivityManager. It then advances the main
 * looper one second at a time and prints PhoneStateDialog's four static text views. The overlay
 * view is captured before the loop, so that after the service is destroyed the shadow window
 * manager can be asked whether that same view is still attached.
 */
package com.ts.phonestate;

import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.WindowManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowWindowManagerImpl;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.Duration;

/**
 * Starts the app in Robolectric as Android would, for -Dseconds seconds, and prints the overlay's
 * texts after each second. Run by the README's start command; mvn test does not run it.
 */
@RunWith(RobolectricTestRunner.class)
public class PhoneStateHost {

    @Test
    public void start() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // A phone's ActivityManager reports available memory; Robolectric's leaves it at 0.
        ActivityManager.MemoryInfo memoryInfo = new ActivityManager.MemoryInfo();
        // Reads the host's real free memory so the printed memory text is not computed from
        // Robolectric's zero.
        for (String line : Files.readAllLines(Paths.get("/proc/meminfo"))) {
            if (line.startsWith("MemAvailable:")) {
                // Splitting on whitespace puts the kB figure at index 1. For example,
                // "MemAvailable:  2048000 kB" gives 2048000 × 1024 = 2097152000 bytes.
                memoryInfo.availMem = Long.parseLong(line.split("\\s+")[1]) * 1024;
            }
        }
        shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE)).setMemoryInfo(memoryInfo);

        Robolectric.buildActivity(MainActivity.class).setup();
        // MainActivity's setup starts a service, and this takes the intent it sent.
        Intent intent = shadowOf(app).getNextStartedService();
        // The class is resolved through the manifest rather than named here, so the host runs
        // whichever service the manifest declares.
        String name = app.getPackageManager().resolveService(intent, 0).serviceInfo.name;
        ServiceController<?> service = Robolectric.buildService(
                Class.forName(name).asSubclass(android.app.Service.class), intent).create();

        WindowManager windowManager = (WindowManager) app.getSystemService(Context.WINDOW_SERVICE);
        ShadowWindowManagerImpl shadowWindowManager = Shadow.extract(windowManager);
        // The overlay is read once here, because the check after destroy must look for this exact
        // view object.
        View overlay = PhoneStateDialog.mLayout;
        // The -Dseconds system property sets the number of ticks and defaults to 3.
        for (int second = 0; second < Integer.getInteger("seconds", 3); second++) {
            // Advances simulated time by one second, running every main-looper task that falls
            // due.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
            System.out.println(PhoneStateDialog.mTvCpu.getText() + " | " + PhoneStateDialog.mTvMemory.getText()
                    + " | " + PhoneStateDialog.mTvCpufreq.getText() + " | " + PhoneStateDialog.mTvCputemp.getText());
        }
        // Destroying the service shows whether the overlay view is removed from the window
        // manager.
        service.destroy();
        System.out.println("overlay in the window manager after destroy: "
                + shadowWindowManager.getViews().contains(overlay));
    }
}
