/*
 * Robolectric tests that write sensor values into fixed sysfs paths and start the app through
 * MainActivity and the service the manifest resolves. They advance the main looper in one-second
 * ticks, then check PhoneStateDialog's static text views and whether its layout is attached to the
 * shadow window manager. The helpers share one order: write sensor files, start the service, then
 * tick. setUp resets the dialog's static show flag and hide time before each test.
 */
package com.ts.phonestate;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.text.format.Formatter;
import android.view.ViewGroup;
import android.view.WindowManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowWindowManagerImpl;
import org.robolectric.util.ReflectionHelpers;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.Duration;

/** Runs inside stubs/phone-sensors, whose files each test writes itself. */
@RunWith(RobolectricTestRunner.class)
public class PhoneStateTest {
    /**
     * The value is in millidegrees: 45000 is shown as "45.000℃".
     */
    private static final String TEMP = "/sys/class/thermal/thermal_zone0/temp";
    /**
     * Frequencies are in kHz: 1800000 is shown as "1.800G".
     */
    private static final String FREQ = "/sys/devices/system/cpu/cpu0/cpufreq/";

    private Application app;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        // The overlay's state is static and outlives a test.
        PhoneStateDialog.isShow = false;
        ReflectionHelpers.setStaticField(PhoneStateDialog.class, "mShowViewTime", 0L);
    }

    /**
     * Writes the number plus a newline, replacing any earlier content of the file.
     */
    private static void write(String path, int value) throws Exception {
        Files.write(Paths.get(path), (value + "\n").getBytes());
    }

    private ServiceController<PhoneStateService> startService() {
        Robolectric.buildActivity(MainActivity.class).setup();
        // getNextStartedService consumes the intent MainActivity sent, so each call to this helper
        // needs a fresh activity.
        return Robolectric.buildService(PhoneStateService.class, shadowOf(app).getNextStartedService()).create();
    }

    private boolean overlayShown() {
        WindowManager windowManager = (WindowManager) app.getSystemService(Context.WINDOW_SERVICE);
        ShadowWindowManagerImpl shadowWindowManager = Shadow.extract(windowManager);
        // Attached means the overlay is currently shown.
        return shadowWindowManager.getViews().contains(PhoneStateDialog.mLayout);
    }

    private static void tick() {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
    }

    @Test
    public void launchStartsServiceThroughManifest() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // MainActivity is expected to set exactly one view as its content.
        assertEquals(1, ((ViewGroup) activity.findViewById(android.R.id.content)).getChildCount());
        Intent intent = shadowOf(app).getNextStartedService();
        assertEquals(PhoneStateService.class.getName(),
                app.getPackageManager().resolveService(intent, 0).serviceInfo.name);
    }

    @Test
    public void monitorShowsSensorsAndMemory() throws Exception {
        write(TEMP, 45000);
        write(FREQ + "scaling_cur_freq", 1800000);
        write(FREQ + "cpuinfo_max_freq", 2016000);
        ActivityManager.MemoryInfo memoryInfo = new ActivityManager.MemoryInfo();
        // 3 << 30 = 3221225472 bytes, or 3 GiB.
        memoryInfo.availMem = 3L << 30;
        shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE)).setMemoryInfo(memoryInfo);
        // The first line of /proc/meminfo is expected to be MemTotal. Index 1 of the whitespace
        // split is its kB figure, which is converted to bytes below.
        String memTotalKb = Files.readAllLines(Paths.get("/proc/meminfo")).get(0).split("\\s+")[1];

        startService();
        tick();
        assertEquals("45.000\u2103", PhoneStateDialog.mTvCputemp.getText().toString());
        assertEquals("1.800G/2.016G", PhoneStateDialog.mTvCpufreq.getText().toString());
        // The expected text is built with the same Formatter as the app, so locale units match.
        assertEquals(Formatter.formatFileSize(app, 3L << 30) + "/"
                        + Formatter.formatFileSize(app, Long.parseLong(memTotalKb) * 1024),
                PhoneStateDialog.mTvMemory.getText().toString());
        String cpu = PhoneStateDialog.mTvCpu.getText().toString();
        assertTrue(cpu, cpu.matches("cpu:\\d+\\.\\d\\d%"));
        // Strips "cpu:" and the trailing "%": "cpu:12.34%" gives 12.34.
        double rate = Double.parseDouble(cpu.substring(4, cpu.length() - 1));
        assertTrue(cpu, rate >= 0 && rate <= 100);

        // A new temperature checks that each tick reads the file again rather than reusing the
        // first value.
        write(TEMP, 52250);
        long start = System.nanoTime();
        tick();
        // One tick holds the main thread for the 100 ms between the two /proc/stat samples only.
        assertTrue(Duration.ofNanos(System.nanoTime() - start).toMillis() < 500);
        assertEquals("52.250\u2103", PhoneStateDialog.mTvCputemp.getText().toString());
    }

    @Test
    public void overlayHeldOffForSixtySecondsAfterHide() {
        // The host runs the first update as the service is created.
        ServiceController<PhoneStateService> service = startService();
        assertTrue(overlayShown());
        service.destroy();
        // Destroy removes the overlay and records the hide time.
        assertFalse(overlayShown());

        PhoneStateDialog.updateView("cpu:1.00", "1 GB", "2 GB", "1.000", "2.000", "40.000");
        // Within 60 s of the hide, updateView leaves the overlay off.
        assertFalse(overlayShown());
        // As if the hide was 61 s ago.
        ReflectionHelpers.setStaticField(PhoneStateDialog.class, "mShowViewTime", System.currentTimeMillis() - 61000);
        // A tick alone cannot show the overlay, because no sampler is left to call updateView.
        tick();
        // Sampling stopped with the service, so nothing shows the overlay again.
        assertFalse(overlayShown());
        PhoneStateDialog.updateView("cpu:1.00", "1 GB", "2 GB", "1.000", "2.000", "40.000");
        // Once the hide time is more than 60 s old, a direct updateView adds the overlay back.
        assertTrue(overlayShown());
    }

    @Test
    public void missingSensorFilesReadAsZero() throws Exception {
        // Both the temperature file and all three frequency files are removed, to check that
        // unreadable sensors give zeros.
        Files.deleteIfExists(Paths.get(TEMP));
        for (String name : new String[] {"scaling_cur_freq", "cpuinfo_min_freq", "cpuinfo_max_freq"}) {
            Files.deleteIfExists(Paths.get(FREQ + name));
        }
        startService();
        tick();
        assertEquals("0.000G/0.000G", PhoneStateDialog.mTvCpufreq.getText().toString());
        assertEquals("0.000\u2103", PhoneStateDialog.mTvCputemp.getText().toString());
        // A nonzero next task time shows that another sampling run is still queued after the
        // failed reads.
        assertNotEquals(Duration.ZERO, shadowOf(Looper.getMainLooper()).getNextScheduledTaskTime());
    }
}
