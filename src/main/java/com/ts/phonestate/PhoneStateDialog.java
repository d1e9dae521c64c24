/*
 * Keeps one system overlay across the top of the screen that shows CPU load, memory, CPU frequency
 * and temperature, with all state held in static fields. initWindow must run first: it builds the
 * window parameters, inflates the layout and caches its four text views, which updateView writes
 * to. updateView sets the texts on every call and asks showView to attach the overlay, which is
 * allowed only when more than 60 s have passed since the last show or hide.
 */
package com.ts.phonestate;

import android.content.Context;
import android.graphics.PixelFormat;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

public class PhoneStateDialog {

    public static final int FIRST_SYSTEM_WINDOW = WindowManager.LayoutParams.FIRST_SYSTEM_WINDOW;
    public static final int TYPE_NAVIGATION_BAR = FIRST_SYSTEM_WINDOW + 19;
    public static final int TYPE_STATUS_BAR_SUB_PANEL = FIRST_SYSTEM_WINDOW + 17;

    public static final String TAG = "BtPinDialog";
    static LinearLayout mLayout;
    static View mPhoneStateView;
    private static WindowManager mWindowManager;
    private static WindowManager.LayoutParams mWindowLayoutParams;
    static Context mContext ;
    /**
     * True only between the addView in showView and the removeView in hideView; it keeps the same
     * layout from being added or removed twice.
     */
    static boolean isShow = false ;
    static TextView mTvCpu,mTvMemory,mTvCpufreq,mTvCputemp;
    /**
     * Milliseconds of the last show or hide; it starts at 0, so the first showView passes the 60 s
     * check at once.
     */
    private static long mShowViewTime;


    public static void initWindow(Context context){
        Log.d(TAG, "showWindow");
        mContext = context;

        mWindowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        mWindowLayoutParams = new WindowManager.LayoutParams();
        mWindowLayoutParams.type = WindowManager.LayoutParams.TYPE_SYSTEM_ERROR;
        // With these flags the overlay takes no focus or touches, so input goes to whatever is
        // underneath.
        mWindowLayoutParams.flags = WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE
                | WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE
                | WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL;
        mWindowLayoutParams.format = PixelFormat.RGBA_8888;
        mWindowLayoutParams.gravity = Gravity.TOP | Gravity.LEFT;
        mWindowLayoutParams.width = WindowManager.LayoutParams.MATCH_PARENT;
        mWindowLayoutParams.height = WindowManager.LayoutParams.WRAP_CONTENT;

        mLayout = new LinearLayout(context);
        mLayout.setClickable(false);

        mPhoneStateView = LayoutInflater.from(context).inflate(R.layout.phonestate_layout, null);

        mTvCpu = mPhoneStateView.findViewById(R.id.tv_cpu);
        mTvMemory = mPhoneStateView.findViewById(R.id.tv_memory);
        mTvCpufreq = mPhoneStateView.findViewById(R.id.tv_cpufreq);
        mTvCputemp = mPhoneStateView.findViewById(R.id.tv_cputemp);

        RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        mLayout.addView(mPhoneStateView,layoutParams);
    }

    /**
     * Texts are set even while the overlay is held off, so fresh values are there when it is
     * attached. The cpu value already starts with "cpu:", so "cpu:30.00" shows as "cpu:30.00%".
     */
    public static void updateView(String cpu,String memory,String mTotalMemory,String cpufreq,String maxCpufreq,String cputemp){
        if (!isShow){
            showView();
        }
        mTvCpu.setText(cpu + "%");
        mTvMemory.setText(memory + "/" + mTotalMemory);
        mTvCpufreq.setText(cpufreq + "G/" + maxCpufreq + "G");
        mTvCputemp.setText(cputemp + "\u2103");
    }

    public static void showView() {
        if (!isShow && mLayout != null) {
            Log.d("Bt", "showView");
            long curTime = System.currentTimeMillis();
            // Example: a hide at t=10 000 ms blocks every show until t passes 70 000 ms; the
            // service's repeated updateView calls keep retrying until then.
            if ((curTime - mShowViewTime) > 60 * 1000) {
                mShowViewTime = curTime;
                isShow = true;
                mWindowManager.addView(mLayout, mWindowLayoutParams);
            }
        }
    }
    public static void hideView() {
        if (isShow && mLayout != null) {
            Log.d("Bt", "hideView");
            mWindowManager.removeView(mLayout);
            isShow = false;
            // Restarts the 60 s hold, so updateView leaves the overlay off for a minute after a
            // hide.
            mShowViewTime = System.currentTimeMillis();
        }
    }
}
