package com.sytavik.stubs;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.os.Looper;

import com.sytavik.sytavik_nuki.MainActivity;
import com.sytavik.sytavik_nuki.ServiceFramework;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowApplication;

/**
 * Stand-in for the Android system that hosts the plug-in, on Robolectric: it carries out what the app
 * asks of Android (starting the service and activities, binding sytaVik and the watchdog app) and
 * runs the main looper. sytaVik binds to the service once the service has started.
 */
public class AndroidHost {

    public static final ComponentName SYTAVIK = new ComponentName("com.sytavik.sytavik", "com.sytavik.sytavik.Service_externe_Apps");
    public static final ComponentName WATCHDOG = new ComponentName("com.sytavik.sytavik_watchdog", "com.sytavik.sytavik_watchdog.Service_WatchDog");

    public final Application m_App = RuntimeEnvironment.getApplication();
    private final ShadowApplication m_Shadow_App = shadowOf(m_App);
    public final SytaVik m_SytaVik;
    public final WatchDogApp m_WatchDog = new WatchDogApp();
    public ServiceController<ServiceFramework> m_Service;
    public ActivityController<MainActivity> m_Activity;
    /** The activities of other apps that the app has opened. */
    public final List<Intent> m_Geoeffnet = new ArrayList<>();
    private int m_Start_ID = 0;

    /** sytaVik: null when sytaVik is not installed. */
    public AndroidHost(SytaVik sytaVik) throws Exception {
        m_SytaVik = sytaVik;
        m_Shadow_App.grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
        // as on Android, unbindService calls no onServiceDisconnected
        m_Shadow_App.setUnbindServiceCallsOnServiceDisconnected(false);
        if (sytaVik == null)
            m_Shadow_App.declareComponentUnbindable(SYTAVIK);
        else
            m_Shadow_App.setComponentNameAndServiceForBindServiceForIntent(new Intent().setComponent(SYTAVIK), SYTAVIK, sytaVik.m_Messenger.getBinder());
        m_Shadow_App.setComponentNameAndServiceForBindServiceForIntent(new Intent().setComponent(WATCHDOG), WATCHDOG, m_WatchDog.m_Messenger.getBinder());
        ComponentName launcher = new ComponentName(WATCHDOG.getPackageName(), WATCHDOG.getPackageName() + ".MainActivity");
        IntentFilter filter = new IntentFilter(Intent.ACTION_MAIN);
        filter.addCategory(Intent.CATEGORY_LAUNCHER);
        shadowOf(m_App.getPackageManager()).addActivityIfNotPresent(launcher);
        shadowOf(m_App.getPackageManager()).addIntentFilterForActivity(launcher, filter);
    }

    /** The user opens the app from the launcher. */
    public void starten() {
        Intent intent = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setClass(m_App, MainActivity.class);
        m_Activity = Robolectric.buildActivity(MainActivity.class, intent).setup();
        schritt();
    }

    /** Delivers an intent to the service, as a tap on a notification button or another app does. */
    public void an_Service(String action) {
        m_App.startService(new Intent(m_App, ServiceFramework.class).setAction(action));
        schritt();
    }

    /** Carries out what the app has asked of Android since the last step. */
    public void schritt() {
        Intent intent;
        while ((intent = m_Shadow_App.getNextStartedService()) != null) {
            boolean neu = m_Service == null;
            if (neu)
                m_Service = Robolectric.buildService(ServiceFramework.class, intent).create();
            m_Service.withIntent(intent).startCommand(0, ++m_Start_ID);
            if (neu && m_SytaVik != null && !shadowOf(m_Service.get()).isStoppedBySelf())
                m_SytaVik.gebunden(m_Service.get().onBind(new Intent(m_App, ServiceFramework.class).putExtra("extern", "sytaVik")));
        }
        while ((intent = m_Shadow_App.getNextStartedActivity()) != null) {
            System.out.println("android: open " + intent.getComponent() + " " + intent.getExtras());
            if (!MainActivity.class.getName().equals(intent.getComponent().getClassName()))
                m_Geoeffnet.add(intent);
            else if (m_Activity != null)
                m_Activity.newIntent(intent);
            else
                m_Activity = Robolectric.buildActivity(MainActivity.class, intent).setup();
        }
        if (m_Activity != null && m_Activity.get().isFinishing()) {
            m_Activity.pause().stop().destroy();
            m_Activity = null;
            System.out.println("android: MainActivity closed");
        }
        if (m_Service != null && shadowOf(m_Service.get()).isStoppedBySelf()) {
            m_Service.destroy();
            m_Service = null;
            System.out.println("android: service stopped");
        }
    }

    /** Runs the main looper for this time on the looper's clock. */
    public void laufen(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
        schritt();
    }

    /** Runs the main looper in steps of 50 ms while the other threads work, until the condition holds or 30 s have passed. */
    public boolean bis(BooleanSupplier bedingung) throws InterruptedException {
        for (int i = 0; i < 600; i++) {
            laufen(0);
            if (bedingung.getAsBoolean())
                return true;
            Thread.sleep(5);
            laufen(50);
        }
        return bedingung.getAsBoolean();
    }

    /** Whether this is the service's connection to sytaVik (the watchdog's belongs to WatchDog). */
    public static boolean zu_sytaVik(ServiceConnection connection) {
        return connection.getClass().getEnclosingClass() == ServiceFramework.class;
    }

    /** sytaVik goes away: the service's connection to it is lost. */
    public void sytaVik_verloren() {
        for (ServiceConnection connection : new ArrayList<>(m_Shadow_App.getBoundServiceConnections()))
            if (zu_sytaVik(connection))
                connection.onServiceDisconnected(SYTAVIK);
        schritt();
    }

    /** The foreground notification: title, colour and the titles of its buttons. */
    public String notification() {
        Notification notification = shadowOf(m_App.getSystemService(NotificationManager.class)).getNotification(205);
        if (notification == null)
            return "no notification";
        StringBuilder text = new StringBuilder(notification.extras.getCharSequence(Notification.EXTRA_TITLE)
                + ", colour #" + Integer.toHexString(notification.color));
        if (notification.actions != null)
            for (Notification.Action action : notification.actions)
                text.append(", button \"").append(action.title).append('"');
        return text.toString();
    }
}
