/*
 * Message codes and Bundle and extra keys shared with the watchdog app. Codes 1000, 1001 and 1003
 * are sent to the watchdog and 1004 comes from it. Codes 100 and 101 are only used locally as
 * handler timer messages. The string keys name the launch-intent extras and the Bundle fields
 * attached to every outgoing message.
 */
package com.sytavik.sytavik_nuki.watchDog;

public class WatchDog_Konstanten
{
    static final int  WatchDog___From___Clint_Anmeldung = 1000;
    static final int  WatchDog___From___Clint_Abmeldung = 1001;
    static final int  WatchDog___From___Clint_Acknowledge = 1003; // Antwort an den WatchDog
    static final int  WatchDog___To_____Clint_Request = 1004; // Anfrage vom WatchDog

    static final int  WatchDog___To_____WatchDog_Timer_Start = 100 ;
    static final int  WatchDog___To_____WatchDog_Timer_Start_Teil_2 = 101 ; // Intent

    public final  static String  BundleStart = "Start";
    public final  static String  BundleFinish = "Finish";
    public final  static String  Start_durch_von_WatchDog = "WatchDog";
    public final  static String  Start_durch_anderes_APP = "APP";

    public final  static String  BundleAppName = "BundleAppName";
    public final  static String  BundleAppVersion = "BundleAppVersion";
    public final  static String  BundleNameValue = "Value";


}
