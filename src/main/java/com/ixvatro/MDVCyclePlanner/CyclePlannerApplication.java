/*
 * Installs MultiDex as soon as the application's base context is attached, before the
 * application's onCreate runs.
 */
package com.ixvatro.MDVCyclePlanner;

import android.app.Application;
import android.content.Context;

import androidx.multidex.MultiDex;

public class CyclePlannerApplication extends Application {
    @Override
    protected void attachBaseContext(Context base) {
        super.attachBaseContext(base);
        MultiDex.install(base);
    }
}
