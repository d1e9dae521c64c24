/*
 * Drives the overlay. onCreate sets up the window, reads total memory and the frequency limits
 * once, then posts a runnable that samples CPU load, free memory, current frequency and
 * temperature, pushes them to the overlay and posts itself again. onDestroy stops that loop, then
 * hides the overlay.
 */
package com.ts.phonestate;

import android.app.Service;
import android.content.Intent;
import android.os.Handler;
import android.os.IBinder;
import android.support.annotation.Nullable;
import android.util.Log;

public class PhoneStateService extends Service {

    private String mTotalMemory = "";
    private String mMaxCpufreq = "";
    private String mMinCpufreq = "";

    Handler mHandler = new Handler();
    Runnable mRunnable = new Runnable() {
        @Override
        public void run() {
            String cpuRate = ProcessCpuRateUtils.getCPURateDesc();
            String memory = ProcessCpuRateUtils.getAvailMemory(getApplicationContext());
            // Raw values are scaled for the "G" and degree suffixes: 1804800 becomes "1.805" and
            // 45000 becomes "45.000".
            String curCpufreq =  String.format("%.3f",ProcessCpuRateUtils.getCurCPU() / 1000000.f);
            String cpuTemp =  String.format("%.3f",ProcessCpuRateUtils.getCpuTemp() / 1000.f);

            PhoneStateDialog.updateView(cpuRate,memory,mTotalMemory,curCpufreq,mMaxCpufreq,cpuTemp);
            // Posted after sampling, so each cycle takes one second plus the sampling time,
            // including the 100 ms pause in getCPURateDesc.
            mHandler.postDelayed(mRunnable,1000);
        }
    };

    @Override
    public void onCreate() {
        Log.d(MainActivity.TAG, "onCreate: ");
        super.onCreate();
        PhoneStateDialog.initWindow(getApplicationContext());
        mTotalMemory = ProcessCpuRateUtils.getTotalMemory(getApplicationContext());
        mMinCpufreq = String.format("%.3f",ProcessCpuRateUtils.getMinCPU() / 1000000.f);
        mMaxCpufreq =  String.format("%.3f",ProcessCpuRateUtils.getMaxCPU() / 1000000.f);

        mHandler.post(mRunnable);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        mHandler.removeCallbacks(mRunnable);
        PhoneStateDialog.hideView();
    }

    @Nullable
    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
