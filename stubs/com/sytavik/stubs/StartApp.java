/*
 * Runs one JUnit test that reads standard input on a daemon thread into a queue. The main loop
 * polls that queue, advances the host by the elapsed wall time and runs each line as one command,
 * then lets the host carry out what the app asked.
 */
package com.sytavik.stubs;

import android.os.Bundle;
import android.os.SystemClock;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The start of the README: the app on Robolectric with the stand-ins of sytaVik, the watchdog app and
 * the Nuki bridge, driven by typed lines until "quit" or the end of the input. The looper's clock
 * follows real time. Settings are system properties (see the README).
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {

    private static final String EOF = "\0";
    private static final String TOKEN = System.getProperty("token", "geheim");
    private static final int ELEMENT_ID = Integer.getInteger("element.id", 1);

    @Test
    public void start() throws Exception {
        String nukiId = System.getProperty("nuki.id", "1A2B");
        NukiBridge bridge = new NukiBridge(Integer.getInteger("bridge.port", 8080), nukiId, TOKEN);
        SytaVik sytaVik = "absent".equals(System.getProperty("sytavik")) ? null
                : new SytaVik(element(bridge, ELEMENT_ID, Integer.getInteger("element.name.id", 2), nukiId, System.getProperty("webserver.port", "8899")));
        AndroidHost host = new AndroidHost(sytaVik);

        BlockingQueue<String> zeilen = new LinkedBlockingQueue<>();
        Thread leser = new Thread(() -> {
            try (BufferedReader in = new BufferedReader(new InputStreamReader(System.in))) {
                for (String zeile; (zeile = in.readLine()) != null; )
                    zeilen.add(zeile.trim());
            } catch (Exception ignored) {
            }
            zeilen.add(EOF);
        });
        leser.setDaemon(true);
        leser.start();

        host.starten();
        long zuletzt = System.currentTimeMillis();
        while (true) {
            String zeile = zeilen.poll(20, TimeUnit.MILLISECONDS);
            long jetzt = System.currentTimeMillis();
            // The main looper runs only inside this call, not on its own as on Android, so posted
            // work waits until the next poll, up to about 20 ms later.
            host.laufen(jetzt - zuletzt);
            zuletzt = jetzt;
            if (zeile == null || zeile.isEmpty())
                continue;
            if (zeile.equals(EOF) || zeile.equals("quit"))
                break;
            System.out.println("> " + zeile + "   (t=" + SystemClock.uptimeMillis() / 1000.0 + " s)");
            try {
                ausfuehren(zeile.split("\\s+"), host, bridge, sytaVik);
            } catch (Exception e) {
                System.out.println("cannot do '" + zeile + "': " + e);
            }
            host.schritt();
        }
        bridge.stop();
        System.exit(0);
    }

    /** An element on the bridge stand-in, as sytaVik hands it to the plug-in. */
    private static Bundle element(NukiBridge bridge, int id, int nameId, String nukiId, String webPort) {
        return SytaVik.element(id, nameId, "127.0.0.1", String.valueOf(bridge.get_Port()), TOKEN, nukiId, webPort);
    }

    private static void ausfuehren(String[] w, AndroidHost host, NukiBridge bridge, SytaVik sytaVik) {
        switch (w[0]) {
            case "108":
                sytaVik.objektWert(w.length > 3 ? Integer.parseInt(w[3]) : ELEMENT_ID,
                        Integer.parseInt(w[1]), w.length > 2 ? w[2] : "");
                break;
            case "126":
                sytaVik.loggerLevel(w[1]);
                break;
            case "105":
                sytaVik.senden(105, null);
                break;
            case "100":
                sytaVik.senden(100, element(bridge, Integer.parseInt(w[1]), Integer.parseInt(w[2]), w[3], w[4]));
                break;
            case "answer119":
                sytaVik.m_Antwort_120 = w[1].equals("on");
                break;
            case "unbind":
                // Android would call onUnbind only after every client has unbound, with the
                // binding intent; here it is called directly with an empty intent.
                host.m_Service.get().onUnbind(new android.content.Intent());
                break;
            case "lost":
                host.sytaVik_verloren();
                break;
            case "timeout":
                // Android calls onTimeout when a foreground service runs out of time, passing the
                // real start ID and service type; here it is called on demand with zeros.
                host.m_Service.get().onTimeout(0, 0);
                break;
            case "wd":
                host.m_WatchDog.senden(Integer.parseInt(w[1]));
                break;
            case "lock":
                bridge.von_Hand(Integer.parseInt(w[1]));
                break;
            case "battery":
                bridge.batterie(w[1].equals("1"));
                break;
            case "copy":
                host.an_Service("com.sytavik.sytavik_framework.action.copyLoggerFiles");
                break;
            case "stop":
                host.an_Service("com.sytavik.sytavik_instar.action.stopforeground");
                break;
            case "StopService":
                host.an_Service("StopService");
                break;
            case "screen":
                android.widget.TextView text = host.m_Activity == null ? null : host.m_Activity.get().findViewById(com.sytavik.sytavik_nuki.R.id.text_Info);
                System.out.println("screen: " + (host.m_Activity == null ? "MainActivity closed" : text == null ? "empty" : text.getText()));
                break;
            case "notification":
                System.out.println("notification: " + host.notification());
                break;
            default:
                System.out.println("unknown line; see the README");
        }
    }
}
