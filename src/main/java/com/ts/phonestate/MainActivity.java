/*
 * Launcher screen that shows its layout and, on each creation, starts the monitoring service
 * through an intent naming both the app package and a service action, so the overlay runs apart
 * from this activity.
 */
package com.ts.phonestate;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;

public class MainActivity extends AppCompatActivity {
    public static final String TAG = "lh";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        startPhoneStateService();
    }


    void startPhoneStateService() {
        Intent phoneService = new Intent();
        phoneService.setPackage("com.ts.phonestate");
        phoneService.setAction("com.ts.phonestate.PhoneStateService");
        startService(phoneService);
    }
}
