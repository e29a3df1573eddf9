/*
 * Runs application-wide setup before any activity starts. It turns off ini4j escape handling
 * globally, installs OurTls, creates the device secret and disables Crashlytics collection,
 * ignoring any error from the last step.
 */
package com.gardevia.game;

import android.app.Application;

import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.gardevia.game.network.OurTls;

public class UssrApp extends Application
{
    @Override
    public void onCreate()
    {
        super.onCreate();
        // This global setting affects every Ini later read or stored, including the settings merge
        // in Events.
        org.ini4j.Config.getGlobal().setEscape(false);
        OurTls.install(this);
        DeviceSecret.ensure(this);
        try
        {
            // Wrapped so that a Crashlytics failure cannot abort application startup.
            FirebaseCrashlytics.getInstance().setCrashlyticsCollectionEnabled(false);
        }
        catch(Throwable ignored)
        {

        }
    }
}
