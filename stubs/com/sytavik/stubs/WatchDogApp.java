package com.sytavik.stubs;

import android.os.Message;
import android.os.Messenger;

/**
 * Stand-in for the watchdog app (com.sytavik.sytavik_watchdog/.Service_WatchDog). It prints the
 * sign-in (1000), acknowledgements (1003) and sign-off (1001) of the apps it watches, and sends a
 * request (1004) or a timer start (100) to the app that signed in last.
 */
public class WatchDogApp extends App_Stub {

    private Messenger m_Client;

    public WatchDogApp() {
        super("watchdog");
    }

    @Override
    void antworten(Message msg) {
        m_Client = msg.replyTo;
    }

    public void senden(int what) {
        if (m_Client == null)
            System.out.println("watchdog: no app has signed in");
        else
            senden(m_Client, what, 0, null);
    }
}
