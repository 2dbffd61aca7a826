/*
 * Sets up logging when the app process starts. It publishes the log folder and the log file name
 * as system properties, then gets a shared logger and the logback root logger and sets the root
 * level to INFO. The properties are set before the first LoggerFactory call, because logback reads
 * its configuration when that first call initializes it.
 */
package com.sytavik.sytavik_nuki;

import android.app.Application;
import android.os.Build;
import android.os.Environment;

import ch.qos.logback.classic.Level;

import java.io.File;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class MainApplication extends Application
{
    static public Logger Logger ;
    static  private ch.qos.logback.classic.Logger rootLogger;

    @Override
    public void onCreate()
    {
        super.onCreate();

        System.setProperty(getString(R.string.key_LogHome), getPfadLogger() );
        System.setProperty(getString(R.string.key_Filneme_Log), getString(R.string.app_name) + "_log" );


        Logger = LoggerFactory.getLogger("");
        rootLogger = (ch.qos.logback.classic.Logger) LoggerFactory.getLogger("ROOT");
        MainApplication.setLoggerLevel("INFO");


    }
    static void setLoggerLevel( String level ) {
        if( rootLogger != null )
            rootLogger.setLevel(Level.toLevel(level));

    }


    private String  getPfadLogger() {
        // Before Android 10 (Q), logs go to a public external folder; from Q on, they go to the
        // app's own external files directory.
        if( Build.VERSION.SDK_INT < Build.VERSION_CODES.Q ) {
            return  Environment.getExternalStoragePublicDirectory("_sytaVik/Logger/")+ File.separator ;
        } else {
            return  this.getExternalFilesDir("").toString() + File.separator ;
        }
    }
}
