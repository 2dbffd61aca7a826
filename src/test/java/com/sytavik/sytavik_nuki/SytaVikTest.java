/*
 * Checks the service's life with sytaVik: parameter requests when none come, the notice when
 * sytaVik is absent, the keep-alive exchange, every way of ending, a second element and unreadable
 * parameters. Each ending is judged five ways: service destroyed, notification gone, web port
 * closed, one more unbind from sytaVik, and ServiceFramework.isRunning false.
 */
package com.sytavik.sytavik_nuki;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Bundle;
import android.widget.TextView;

import com.sytavik.stubs.AndroidHost;
import com.sytavik.stubs.SytaVik;

import java.io.IOException;
import java.net.Socket;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

public class SytaVikTest extends JobBasis {

    @Test
    public void ohne_Parameter_nach_fuenf_Anfragen_Toast_und_Ende() throws Exception {
        SytaVik stumm = new SytaVik(null);
        starten(stumm);
        // Message 102 is sent once at the start and four more times within 16.05 s of looper time.
        // No sixth follows, and 2 s later a toast shows and the service is gone.
        assertEquals(1, stumm.empfangen(102).size());

        host.laufen(16050);
        assertEquals(5, stumm.empfangen(102).size());
        assertNotNull(host.m_Service);
        host.laufen(2000);
        assertEquals(5, stumm.empfangen(102).size());
        assertEquals("Diese App darf nur von sytaVik gestartet werden", ShadowToast.getTextOfLatestToast());
        assertNull(host.m_Service);
    }

    @Test
    public void ohne_sytaVik_sagt_MainActivity_es() throws Exception {
        // Without sytaVik the bind fails and MainActivity shows the not-installed text, yet the
        // service is still running 30 s later.
        starten(null);
        assertEquals("sytaVik ist nicht installiert", ((TextView) host.m_Activity.get().findViewById(R.id.text_Info)).getText().toString());
        host.laufen(30000);
        assertNotNull(host.m_Service);
    }

    @Test
    public void keep_alive_bis_120_ausbleibt() throws Exception {
        registriert();
        assertNull("MainActivity closes when sytaVik binds", host.m_Activity);
        host.laufen(10000);
        // After 10 s the first 119 carries arg1 = 1; after that six more come per 60 s, one every
        // 10 s.
        assertEquals(1, sytaVik.empfangen(119).get(0).arg1);

        int anzahl = sytaVik.empfangen(119).size();
        host.laufen(60000);
        assertEquals(anzahl + 6, sytaVik.empfangen(119).size());
        // Once sytaVik stops answering 120, the service is still running 21.9 s later and has
        // stopped by 32.1 s.
        sytaVik.m_Antwort_120 = false;
        host.laufen(10000);
        host.laufen(11900);
        assertNotNull(host.m_Service);
        host.laufen(10200);
        assertNull(host.m_Service);
    }

    /** How often the service has unbound from sytaVik. */
    private long von_sytaVik_getrennt() {
        return shadowOf(host.m_App).getUnboundServiceConnections().stream().filter(AndroidHost::zu_sytaVik).count();
    }

    @Test
    public void jedes_Ende_beendet_den_Service() throws Exception {
        // The six endings are: message 105, the stop action, a foreground-service timeout, the
        // connection to sytaVik lost, the action "StopService" and an unbind.
        Runnable[] aufgeraeumt = {
                () -> sytaVik.senden(105, null),
                () -> host.an_Service("com.sytavik.sytavik_instar.action.stopforeground"),
                () -> host.m_Service.get().onTimeout(0, 0),
                () -> host.sytaVik_verloren(),
                () -> host.an_Service("StopService"),
                () -> host.m_Service.get().onUnbind(new Intent())};
        for (Runnable ende : aufgeraeumt) {
            starten(sytaVik);
            // Unbound connections pile up on the same application across rounds, so each round
            // compares against its own count.
            long ungebunden = von_sytaVik_getrennt();
            ende.run();
            host.laufen(0);
            assertNull(host.m_Service);
            assertEquals("no notification", host.notification());
            // Connecting must fail because the callback web server is closed.
            assertThrows(IOException.class, () -> new Socket("127.0.0.1", webPort).close());
            assertEquals(ungebunden + 1, von_sytaVik_getrennt());
            assertFalse(ServiceFramework.isRunning);
        }
    }

    @Test
    public void zweites_Element_teilt_den_ersten_Web_Server() throws Exception {
        registriert();
        int andererPort = freier_Port();
        // Element 5 asks for another port. The service keeps the first server, tells element 5
        // which port counts, and opens nothing on the new port.
        sytaVik.senden(100, element(5, 6, "geheim", andererPort));
        host.laufen(0);

        assertTrue(infos(5).contains("Es gilt nur der Port des ersten Web-Servers: " + webPort));
        // The second object list (107) is the one for element 5.
        assertEquals(5, sytaVik.empfangen(107).get(1).arg1);
        assertThrows(IOException.class, () -> new Socket("127.0.0.1", andererPort).close());
    }

    @Test
    public void unlesbare_Parameter_beenden_den_Service() throws Exception {
        Bundle element = element(1, 2, "geheim", 0);
        // The fifth parameter, the web port, is not a number, so the service is already stopped
        // when starten returns.
        element.putStringArray("Parameter", new String[]{"127.0.0.1", "80", "geheim", "1A2B", "kein Port"});
        starten(new SytaVik(element));
        assertNull(host.m_Service);
    }
}
