package com.sytavik.stubs;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.Messenger;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Stand-in part shared by the sytaVik and watchdog stand-ins: the Messenger the plug-in binds to,
 * which prints and keeps every message it gets and lets the stand-in answer it.
 */
abstract class App_Stub implements Handler.Callback {

    private final String m_Name;
    public final Messenger m_Messenger = new Messenger(new Handler(Looper.getMainLooper(), this));
    /** Copies of the messages received, oldest first. */
    public final List<Message> m_Empfangen = new ArrayList<>();

    App_Stub(String name) {
        m_Name = name;
    }

    @Override
    public boolean handleMessage(Message msg) {
        System.out.println(m_Name + " <- " + text(msg));
        m_Empfangen.add(Message.obtain(msg));
        antworten(msg);
        return true;
    }

    abstract void antworten(Message msg);

    /** The messages received with this what. */
    public List<Message> empfangen(int what) {
        List<Message> liste = new ArrayList<>();
        for (Message m : m_Empfangen)
            if (m.what == what)
                liste.add(m);
        return liste;
    }

    void senden(Messenger an, int what, int arg1, Bundle bundle) {
        Message message = Message.obtain(null, what, arg1, 0, bundle);
        message.replyTo = m_Messenger;
        System.out.println(m_Name + " -> " + text(message));
        try {
            an.send(message);
        } catch (Exception e) {
            System.out.println(m_Name + ": cannot send " + what + ": " + e);
        }
    }

    static String text(Message msg) {
        StringBuilder text = new StringBuilder(msg.what + " arg1=" + msg.arg1 + " arg2=" + msg.arg2);
        if (msg.obj instanceof Bundle) {
            Bundle bundle = (Bundle) msg.obj;
            for (String key : bundle.keySet()) {
                String wert = Arrays.deepToString(new Object[]{bundle.get(key)});
                text.append(' ').append(key).append('=').append(wert, 1, wert.length() - 1);
            }
        }
        return text.toString();
    }
}
