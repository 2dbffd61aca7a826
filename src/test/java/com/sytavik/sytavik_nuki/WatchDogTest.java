/*
 * Checks the exchange with the watchdog app. It covers registration (1000) 25 s after start, the
 * answer 1003 to 1004, and opening the watchdog app on 100. It also checks that unregistering
 * (1001 and a "Finish" intent) happens only on the stop action, not on sytaVik's end message 105.
 */
package com.sytavik.sytavik_nuki;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.os.Bundle;

import com.sytavik.stubs.SytaVik;

import org.junit.Test;

public class WatchDogTest extends JobBasis {

    @Test
    public void anmelden_Anfrage_und_Timer_Start() throws Exception {
        starten(sytaVik);
        host.laufen(24900);
        // No registration at 24.9 s, exactly one at 25 s.
        assertEquals(0, host.m_WatchDog.empfangen(1000).size());
        host.laufen(100);
        Bundle anmeldung = (Bundle) host.m_WatchDog.empfangen(1000).get(0).obj;
        assertEquals("sytaVik_Nuki", anmeldung.getString("BundleAppName"));
        assertEquals("1.0", anmeldung.getString("BundleAppVersion"));
        assertEquals("com.sytavik.sytavik_nuki", anmeldung.getString("Value"));

        host.m_WatchDog.senden(1004);
        host.laufen(0);
        assertEquals("sytaVik_Nuki", ((Bundle) host.m_WatchDog.empfangen(1003).get(0).obj).getString("Value"));

        host.m_WatchDog.senden(100);
        host.laufen(0);
        Intent gestartet = host.m_Geoeffnet.get(0);
        assertEquals("com.sytavik.sytavik_watchdog", gestartet.getComponent().getPackageName());
        assertEquals("APP", gestartet.getStringExtra("Start"));
        host.laufen(2000);
        // After the watchdog app is opened, a second registration follows within 2 s.
        assertEquals(2, host.m_WatchDog.empfangen(1000).size());
    }

    @Test
    public void abmelden_nur_mit_der_Stop_Aktion() throws Exception {
        registriert();
        host.laufen(25000);
        sytaVik.senden(105, null);
        host.laufen(0);
        // Ending through 105 sends no 1001.
        assertEquals(0, host.m_WatchDog.empfangen(1001).size());

        sytaVik = new SytaVik(element(1, 2, "geheim", webPort));
        registriert();
        host.laufen(25000);
        host.an_Service("com.sytavik.sytavik_instar.action.stopforeground");
        assertEquals("sytaVik_Nuki", ((Bundle) host.m_WatchDog.empfangen(1001).get(0).obj).getString("Value"));
        // Only the Finish intent was opened, so the end through 105 opened nothing.
        assertTrue(host.m_Geoeffnet.size() == 1 && "APP".equals(host.m_Geoeffnet.get(0).getStringExtra("Finish")));
    }
}
