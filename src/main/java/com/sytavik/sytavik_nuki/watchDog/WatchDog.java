/*
 * Links this app to a separate watchdog app's service through Messenger IPC. It binds to that
 * service, registers with message 1000 once connected, answers each watchdog request 1004 with
 * acknowledge 1003, and deregisters with 1001 before unbinding. One main-looper Handler takes both
 * the watchdog's messages and local timer messages: message 100 launches the watchdog app, and 2 s
 * later message 101 starts the bind. Every outgoing message has its string payload wrapped in a
 * Bundle with the app name and version, and its replyTo set to this object's Messenger. The
 * angemeldet flag decides whether abmelden does a plain unbind or a full deregistration.
 */
package com.sytavik.sytavik_nuki.watchDog;

import android.content.ActivityNotFoundException;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;

import com.sytavik.sytavik_nuki.MainApplication;
import com.sytavik.sytavik_nuki.R;

public class WatchDog
{
    final Context context ;
    private final Messenger messenger;
    private final String TAG ="WatchDog : ";

    private final ServiceConnection connection;
    /**
     * Set from the binder in onServiceConnected and cleared in onServiceDisconnected; while it is
     * null, send_to_watchDog only logs.
     */
    private Messenger messenger_WatchDog ;

    /**
     * Bound to the main looper, so incoming and delayed messages are handled on the main thread;
     * abmelden sets it to null.
     */
    private Handler handler;

    /**
     * True from the moment the registration message is sent until a disconnect or abmelden.
     */
    public boolean angemeldet = false;

    /**
     * versionName of this package, sent with every message; it stays null if the package lookup
     * fails.
     */
    private String version;

    public WatchDog(Context context )
    {
        MainApplication.Logger.info(TAG + "WatchDog instastnziert");
        handler = new Handler(Looper.getMainLooper(), new IncomingHandler() );
        // Create the Messenger object
        messenger = new Messenger(handler);
        connection = new RemoteServiceConnection();


        this.context = context;
        try {
            // Android 13 (Tiramisu) added the PackageInfoFlags overload; older releases use the
            // int-flag form.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                version = context.getPackageManager().getPackageInfo(context.getPackageName(), PackageManager.PackageInfoFlags.of(0)).versionName;
            } else {
                //noinspection deprecation
                version = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
            }
        } catch (PackageManager.NameNotFoundException e) {
            MainApplication.Logger.error( "cannot get package name. e{}", e.getMessage());
        }

    }


    /**
     * Expects message.obj to be a String or null, because the cast below needs it. That String is
     * replaced by a Bundle, since only Parcelable objects can cross processes in Message.obj. A
     * non-String obj raises ClassCastException, which the last catch logs.
     */
    void  send_to_watchDog( Message message) {

        try {

            Bundle daten = new Bundle();
            daten.putString( WatchDog_Konstanten.BundleAppName, context.getString(R.string.app_name) );
            daten.putString( WatchDog_Konstanten.BundleAppVersion, version );
            daten.putString( WatchDog_Konstanten.BundleNameValue, (String) message.obj);
            message.obj  = daten;
            // replyTo lets the watchdog answer straight into IncomingHandler.
            message.replyTo = messenger;
            if( messenger_WatchDog != null ) {
                messenger_WatchDog.send(message);
            } else {
                MainApplication.Logger.error(TAG + "could not send to sytaVik, what:{} messenger_sytaVik == null  Error:" , message.what);
            }
        } catch (RemoteException e )
        {
            MainApplication.Logger.error( TAG + "RemoteException sending to sytaVik Error:f1045  , what:{}  e:{}" ,message.what, e.toString())  ;
        }
        catch (Exception e) {
            MainApplication.Logger.error( TAG + "exception sending to sytaVik  Error:f1046+  , what:{}  e:{}" ,message.what, e.toString()) ;
        }
    }
    /**
     * If registration was never sent, it only tries to unbind, ignoring any error such as no
     * binding being held. Otherwise it sends deregistration 1001, unbinds, clears every pending
     * handler message and drops the handler reference. It then launches the watchdog app with the
     * Finish extra set to APP.
     */
    public void abmelden()
    {
        MainApplication.Logger.info(TAG + "abmelden entry" );
        if ( ! angemeldet )
        {
            MainApplication.Logger.info(TAG + "abmelden war nicht angemeldet" );
            // the binding stays while the watchdog is not connected yet or any more
            try {
                context.unbindService(connection);
            } catch (Exception ignored) {
            }
            return;
        }
        // Cleared first, so a repeated call takes the short path above.
        angemeldet = false;

            // Sent before unbindService, while the binding is still held.
            send_to_watchDog( Message.obtain(null, WatchDog_Konstanten.WatchDog___From___Clint_Abmeldung , context.getResources().getString( R.string.app_name)));

        try {
            if (connection != null)
            {
                MainApplication.Logger.info(TAG + "unbind service");
                context.unbindService(connection);
            }

        }
        catch (Exception e)
        {
            MainApplication.Logger.error(TAG + "cannot unbind service  Error:f1048+   e:{}" ,String.valueOf(e));

        }
        try {
            // A null token removes every pending callback and message, including a delayed 101
            // bind.
            handler.removeCallbacksAndMessages(null);  // alle Timer löschen
        } catch (Exception e) {
            MainApplication.Logger.warn(TAG + "Ende WatchDog e:{}", String.valueOf(e));
        }
        handler = null;

        String pakageName ="com.sytavik.sytavik_watchdog";



        // getLaunchIntentForPackage returns null when the watchdog app is not installed, and then
        // nothing is started.
        Intent intent = context.getPackageManager().getLaunchIntentForPackage(pakageName);
        if(intent != null)
        {
            intent.addCategory(Intent.CATEGORY_LAUNCHER);
            // NEW_TASK is needed because context may not be an Activity.
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED );
            intent.putExtra(WatchDog_Konstanten.BundleFinish, WatchDog_Konstanten.Start_durch_anderes_APP);
            context.startActivity(intent);
        }
    }

    /**
     * Binds to the watchdog service by its explicit component name; the result arrives later in
     * RemoteServiceConnection.onServiceConnected. With flags 0 (no BIND_AUTO_CREATE), the
     * connection is only made once the service is running, which is why message 100 launches the
     * watchdog app before binding.
     */
    public void bind_to_WatchDog() {
        int bind_flags = 0;  // ohne Bind-Flags

        MainApplication.Logger.info(TAG + " bind_to_WatchDog entry" );
        if (connection == null) {
            MainApplication.Logger.error(TAG + " connection == null");

            return;
        }

        String pakageName="com.sytavik.sytavik_watchdog";

        Intent intent = new Intent();
        intent.setComponent(new ComponentName(pakageName,"com.sytavik.sytavik_watchdog.Service_WatchDog"));
        try {
            // false means no matching service was found or it is disabled; the two exceptions
            // below are logged, not rethrown.
            if (!context.getApplicationContext().bindService(intent, connection, bind_flags)) {

                MainApplication.Logger.error(TAG + " could not bind to WatchDog (Service nicht gefunden/disabled)" );

            }
        }
        catch (SecurityException ex) {
            MainApplication.Logger.error(TAG + " bind failed: SecurityException: {}", ex.getMessage());
        }
        catch (IllegalArgumentException ex) {
            MainApplication.Logger.error(TAG + " bind failed: IllegalArgumentException: {}", ex.getMessage());
        }

    }

    /**
     * Callbacks run on the main thread. The binder is wrapped in a Messenger and registration 1000
     * carries this package name; angemeldet becomes true only after that send.
     */
    private class RemoteServiceConnection implements ServiceConnection
    {

        public void onServiceConnected(ComponentName className, IBinder service)
        {
            messenger_WatchDog = new Messenger(service);
            MainApplication.Logger.info(TAG + "connected to sytaVik_WatchDog" );
            send_to_watchDog(Message.obtain(null, WatchDog_Konstanten.WatchDog___From___Clint_Anmeldung, context.getPackageName()));


            angemeldet = true;
        }

        /**
         * Called when the service's process stops. The binding is kept, so if the service comes
         * back, onServiceConnected runs again and registers anew.
         */
        public void onServiceDisconnected(ComponentName className)
        {
            messenger_WatchDog = null;
            MainApplication.Logger.error(TAG + "vom WatchDog getrennt wird nicht mehr überwacht vom WatchDog!!!!!  Error:   ");
            angemeldet = false;
        }
    }//RemoteServiceConnection


    /**
     * Always returns true. An unknown message code throws inside the switch, and the outer catch
     * only logs it.
     */
    private  class IncomingHandler implements Handler.Callback {
        @Override
        public boolean handleMessage(Message msg) {
            try {
                switch ( msg.what ) {
                    // Request 1004 from the watchdog is answered with acknowledge 1003, which
                    // carries the app name.
                    case WatchDog_Konstanten.WatchDog___To_____Clint_Request:


                        send_to_watchDog(Message.obtain(null, WatchDog_Konstanten.WatchDog___From___Clint_Acknowledge, context.getResources().getString( R.string.app_name)));

                        break;

                    case WatchDog_Konstanten.WatchDog___To_____WatchDog_Timer_Start_Teil_2:
                        try {
                            bind_to_WatchDog();
                        } catch ( Exception e ) {
                            MainApplication.Logger.error(TAG + "on checkWatchDog Error  f1053+   e:{}" , String.valueOf(e));
                        }

                        break;
                    // WatchDog_Timer_Start_Teil_2 nach Start des anderen Paketes (2 s warten)
                    case WatchDog_Konstanten.WatchDog___To_____WatchDog_Timer_Start: {
                        try {
                            PackageManager pm = context.getPackageManager();

                            String pakageName = "com.sytavik.sytavik_watchdog";
                            try {
                                Intent intent = pm.getLaunchIntentForPackage(pakageName);
                                if(intent != null)
                                {
                                    intent.addCategory(Intent.CATEGORY_LAUNCHER);
                                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED );
                                    intent.putExtra(WatchDog_Konstanten.BundleStart, WatchDog_Konstanten.Start_durch_anderes_APP);
                                    context.startActivity(intent);
                                    // The 2000 ms delay gives the launched app time to start its
                                    // service before bind_to_WatchDog runs.
                                    handler.sendMessageDelayed(Message.obtain(null, WatchDog_Konstanten.WatchDog___To_____WatchDog_Timer_Start_Teil_2, intent), 2000);
                                    return true;
                                }
                                else {
                                    return false;
                                }
                            }
                            catch (ActivityNotFoundException e)
                            {
                                MainApplication.Logger.error(TAG + "on checkWatchDog  ActivityNotFoundException Error:f1047+   e: {}", String.valueOf(e));
                            }
                            catch (Exception e) {
                                MainApplication.Logger.error(TAG + "on checkWatchDog  Error:f1047+   e: {}", String.valueOf(e));
                            }
                            // Start mit dem Intent aus der Nachricht versuchen
                            context.startActivity((Intent) msg.obj);
                        }
                        catch (Exception e) {

                            MainApplication.Logger.error(TAG + "on checkWatchDog Error:f1051+  e:{}", String.valueOf(e));
                        }

                    }
                    break;
                    default:
                        throw new IllegalStateException( "Unexpected value: " + msg.what);
                }
            } catch (Exception e) {
                MainApplication.Logger.error( TAG + "fatal error: f1052 +, what:{}, e:{}" ,msg.what, e.toString()) ;
            }
            return true;
        }
    }
}
