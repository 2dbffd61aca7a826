package com.sytavik.sytavik_nuki;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.os.Bundle;
import android.os.SystemClock;

import com.sytavik.stubs.SytaVik;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;

public class BridgeTest extends JobBasis {

    @Test
    public void element_registrieren_setzt_Callback_und_liest_Zustand() throws Exception {
        starten(sytaVik);
        // zeit[i] records the looper-clock time of the first polling turn in which request i had
        // arrived, so the gaps between entries measure the plug-in's delays between requests.
        long[] zeit = new long[3];
        assertTrue(host.bis(() -> {
            for (int i = 0; i < Math.min(3, bridge.m_Anfragen.size()); i++)
                if (zeit[i] == 0)
                    zeit[i] = SystemClock.uptimeMillis();
            // Two object-value messages (101) mean registration is done: callback set and lock
            // list read.
            return sytaVik.empfangen(101).size() == 2;
        }));

        assertEquals(Arrays.asList("NUKI\nToken: geheim"), infos(2));
        assertEquals(Arrays.asList("OK ", "1A2B", "Callback OK\nSmart Lock ID: 1A2B"), infos(1));
        Bundle objekte = (Bundle) sytaVik.empfangen(107).get(0).obj;
        assertEquals(Arrays.asList("Auf/Zu", "Aufsperren", "Status Auf/Zu", "Batterie schwach"), Arrays.asList(objekte.getStringArray("Objekt_NAME ")));
        assertEquals(Arrays.asList("2=0", "3=0"), werte());
        // The fresh bridge holds no callback, so removing id 0 is refused with 400, and the
        // plug-in still goes on to add its own callback.
        assertEquals("/callback/remove?token=geheim&id=0", bridge.m_Anfragen.get(0));
        assertTrue(bridge.m_Anfragen.get(1).matches("/callback/add\\?url=http://[0-9.]*:" + webPort + "/nuki&token=geheim&id=0"));
        assertEquals("/list?token=geheim", bridge.m_Anfragen.get(2));
        // The add must follow the refused remove within 2 s, and the /list must wait at least 2 s
        // after the add.
        assertTrue("after the refused remove at once", zeit[1] - zeit[0] < 2000);
        assertTrue("after the callback 2 s later", zeit[2] - zeit[1] >= 2000);
    }

    /** The live threads that send requests for Volley. */
    private static long volley_Threads() {
        return Thread.getAllStackTraces().keySet().stream()
                .filter(thread -> thread.getClass().getName().equals("com.android.volley.NetworkDispatcher")).count();
    }

    @Test
    public void auf_Zu_1_sperrt_auf() throws Exception {
        // Counts Volley dispatcher threads before the start, so only threads the plug-in adds are
        // compared.
        long threads = volley_Threads();
        registriert();
        sytaVik.objektWert(1, 0, "1");
        assertTrue(host.bis(() -> werte().size() == 4));
        // Value "1" on object 0 of element 1 becomes action=1 for lock 6699 (1A2B in hex). The
        // callback for state 3 then arrives as object 2 = 1 and object 3 = 0.
        assertEquals("/lockAction?nukiId=6699&action=1&token=geheim", bridge.m_Anfragen.get(3));
        assertEquals(Arrays.asList("2=0", "3=0", "2=1", "3=0"), werte());
        // One Volley queue starts four dispatcher threads by default, so at most four new threads
        // means all requests shared one queue.
        assertTrue("one request queue for all four requests", volley_Threads() - threads <= 4);
    }

    @Test
    public void Ende_waehrend_einer_Anfrage() throws Exception {
        registriert();
        // the bridge stand-in answers only when the test lets go of it
        synchronized (bridge) {
            // While the test holds the bridge's monitor, its synchronized handler cannot answer.
            // So two commands and the end message 105 all reach the plug-in while the first
            // command is still open.
            sytaVik.objektWert(1, 0, "1");
            sytaVik.objektWert(1, 0, "0");
            host.laufen(0);
            sytaVik.senden(105, null);
            host.laufen(0);
        }
        // Four requests in all: remove, add, list and the first command. Even 3 s of looper time
        // after release, the second command is never sent.
        assertTrue(host.bis(() -> bridge.m_Anfragen.size() == 4));
        Thread.sleep(500);
        host.laufen(3000);
        assertEquals(4, bridge.m_Anfragen.size());
    }

    /** Sends and waits until the bridge's answer to the command is handled. */
    private void befehl(Runnable senden) throws Exception {
        // Counts the matching log lines before sending, so an answer logged earlier cannot end the
        // wait.
        int antworten = geloggt("feedback from Action Command");
        senden.run();
        assertTrue(host.bis(() -> geloggt("feedback from Action Command") > antworten));
    }

    @Test
    public void objekt_Werte_werden_zu_Aktionen() throws Exception {
        registriert();
        // On Auf/Zu, "0" and also the empty value each send action 2 (lock).
        befehl(() -> sytaVik.objektWert(1, 0, "0"));
        befehl(() -> sytaVik.objektWert(1, 0, ""));
        Bundle ohne_Update = new Bundle();
        ohne_Update.putInt("Element_ID", 1);
        ohne_Update.putStringArray("Objekt_Wert_from_sytaVik", new String[]{"1", "1", "", ""});
        ohne_Update.putBooleanArray("Objekt_update_from_sytaVik", new boolean[4]);
        // In this batch only object 1 set to "1" sends a request (action 3). Object 1 = "0", the
        // status objects 2 and 3, the unknown element 9 and a 108 whose update flags are all false
        // send none, or befehl would see more than the three actions.
        befehl(() -> {
            sytaVik.objektWert(1, 1, "0");
            sytaVik.objektWert(1, 2, "1");
            sytaVik.objektWert(1, 3, "1");
            sytaVik.objektWert(9, 0, "1");
            sytaVik.senden(108, ohne_Update);
            sytaVik.objektWert(1, 1, "1");
        });

        List<String> aktionen = new ArrayList<>();
        for (String anfrage : bridge.m_Anfragen)
            if (anfrage.startsWith("/lockAction"))
                aktionen.add(anfrage.replaceAll(".*action=(\\d).*", "$1"));
        assertEquals(Arrays.asList("2", "2", "3"), aktionen);
    }

    @Test
    public void von_Hand_aufgesperrt_meldet_Status_1() throws Exception {
        registriert();
        // State 3 posted by the bridge reaches sytaVik as object 2 = 1 and object 3 = 0, after the
        // two registration values.
        bridge.von_Hand(3);
        assertTrue(host.bis(() -> werte().size() == 4));
        assertEquals(Arrays.asList("2=1", "3=0"), werte().subList(2, 4));
    }

    private int post(String pfad, String json) throws Exception {
        HttpURLConnection connection = (HttpURLConnection) new URL("http://127.0.0.1:" + webPort + pfad).openConnection();
        connection.setRequestMethod("POST");
        connection.setDoOutput(true);
        connection.setRequestProperty("Content-Type", "application/json");
        try (OutputStream out = connection.getOutputStream()) {
            out.write(json.getBytes(StandardCharsets.UTF_8));
        }
        return connection.getResponseCode();
    }

    @Test
    public void zustaende_und_Batterie_der_Bridge() throws Exception {
        registriert();
        bridge.von_Hand(5);
        bridge.batterie(true);
        // A wrong path gives 404; a body that is not JSON, or JSON without "state", gives 400.
        // None of these adds a value for sytaVik, as the trace below shows.
        assertEquals(404, post("/anders", "{\"nukiId\":6699,\"state\":3,\"batteryCritical\":false}"));
        assertEquals(400, post("/nuki", "kein JSON"));
        assertEquals(400, post("/nuki", "{\"nukiId\":6699,\"batteryCritical\":false}"));
        bridge.von_Hand(1);
        // Expected trace: state 5 sends only the battery object (3=0), the battery alarm sends
        // 3=1, and state 1 sends 2=0 with 3=1. So six values in all.
        assertTrue(host.bis(() -> werte().size() == 6));
        host.laufen(0);
        assertEquals(Arrays.asList("3=0", "3=1", "2=0", "3=1"), werte().subList(2, 6));
    }

    @Test
    public void falscher_Token_wird_gemeldet_aber_nie_geloggt() throws Exception {
        // T0ken42 differs from the bridge's "geheim", so every request is answered 401.
        sytaVik = new SytaVik(element(1, 2, "T0ken42", webPort));
        starten(sytaVik);
        assertTrue(host.bis(() -> infos(1).contains(" Callback NOK !!!\nSmart Lock ID: 1A2B")));
        sytaVik.objektWert(1, 0, "1");
        assertTrue(host.bis(() -> geloggt("Wahscheinlich der falsche Token") == 1));
        // Remove, add, list and the one lock command, each refused, with no further request sent.
        assertEquals("one request at a time", 4, bridge.m_Anfragen.size());
        // The token must not appear in any logged message.
        assertEquals(0, geloggt("T0ken42"));
    }
}
