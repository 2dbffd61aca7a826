/*
 * Routes both a fresh launch and a later intent to an already open activity through auswerten,
 * which acts on the string extra "Framework". A missing extra (null) goes to the last branch, as a
 * launcher start does, and starts ServiceFramework as a foreground service. That intent carries
 * the app's version name as "VERSION".
 */
package com.sytavik.sytavik_nuki;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

/**
 * Opened from the launcher it starts ServiceFramework in the foreground. ServiceFramework opens it
 * with the extra "Framework": "beenden" closes it, "kein_sytavik" tells the user that sytaVik is
 * missing.
 */
public class MainActivity extends Activity {

    private final String TAG = "MainActivity : ";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        auswerten(getIntent());
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // setIntent keeps getIntent current for later calls, while auswerten is given the new
        // intent directly.
        setIntent(intent);
        auswerten(intent);
    }

    private void auswerten(Intent intent) {
        String framework = intent.getStringExtra("Framework");
        MainApplication.Logger.info(TAG + "Framework:{}", framework);
        // Comparing from the constant side lets a null extra fall through without a
        // NullPointerException.
        if ("beenden".equals(framework)) {
            finish();
        } else if ("kein_sytavik".equals(framework)) {
            setContentView(R.layout.activity_main);
            ((TextView) findViewById(R.id.text_Info)).setText(R.string.kein_sytaVik);
        } else {
            Intent serviceIntent = new Intent(this, ServiceFramework.class);
            serviceIntent.setAction("com.sytavik.sytavik_instar.action.startforeground");
            serviceIntent.putExtra("VERSION", get_Version());
            ContextCompat.startForegroundService(this, serviceIntent);
        }
    }

    @SuppressWarnings("deprecation")
    private String get_Version() {
        try {
            return getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            MainApplication.Logger.error(TAG + "cannot get version e:{}", String.valueOf(e));
            // If the package name is not found, "unknown" is sent as VERSION and the service start
            // still goes ahead.
            return "unknown";
        }
    }
}
