package com.sytavik.stubs;

import android.os.Bundle;
import android.os.IBinder;
import android.os.Message;
import android.os.Messenger;

/**
 * Stand-in for sytaVik, the home-automation app that loads this plug-in (its service
 * com.sytavik.sytavik/.Service_externe_Apps). It prints every message the plug-in sends, answers
 * the parameter request (102) with its elements (100) and each keep-alive (119) with 120, and sends
 * the object values, logger level and end that a user sets in sytaVik.
 */
public class SytaVik extends App_Stub {

    private final Bundle m_Element;
    private Messenger m_Plugin;
    /** Whether each 119 is answered with 120. */
    public boolean m_Antwort_120 = true;

    /** m_Element: the element that answers the parameter request, see element(). */
    public SytaVik(Bundle element) {
        super("sytaVik");
        m_Element = element;
    }

    public static Bundle element(int id, int nameId, String... parameter) {
        Bundle bundle = new Bundle();
        bundle.putInt("Element_ID", id);
        bundle.putInt("Element_Name_ID", nameId);
        bundle.putStringArray("Parameter", parameter);
        return bundle;
    }

    /** sytaVik has bound to the plug-in's service, which answered with this binder. */
    public void gebunden(IBinder binder) {
        m_Plugin = new Messenger(binder);
    }

    @Override
    void antworten(Message msg) {
        if (msg.what == 102 && m_Element != null)
            senden(msg.replyTo, 100, 0, m_Element);
        else if (msg.what == 119 && m_Antwort_120)
            senden(msg.replyTo, 120, 0, null);
    }

    public void senden(int what, Bundle bundle) {
        senden(m_Plugin, what, 0, bundle);
    }

    /** 108: the value of one object, with its update flag set, and the others empty and not set. */
    public void objektWert(int elementId, int index, String wert) {
        String[] werte = {"", "", "", ""};
        boolean[] update = new boolean[4];
        werte[index] = wert;
        update[index] = true;
        Bundle bundle = new Bundle();
        bundle.putInt("Element_ID", elementId);
        bundle.putStringArray("Objekt_Wert_from_sytaVik", werte);
        bundle.putBooleanArray("Objekt_update_from_sytaVik", update);
        senden(108, bundle);
    }

    /** 126: the logger level. */
    public void loggerLevel(String level) {
        Bundle bundle = new Bundle();
        bundle.putString("Logger_Level", level);
        senden(126, bundle);
    }
}
