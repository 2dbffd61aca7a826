/*
 * Prepares each test: a new bridge with lock 1A2B and token "geheim", a free web port, and a
 * sytaVik holding element 1 that points the plug-in at both. A ListAppender on the root logger
 * collects the log. A test must call starten or registriert before using host. aufraeumen detaches
 * the appender, ends the service if it still runs and stops the bridge. The remaining helpers read
 * back what sytaVik received and what was logged.
 */
package com.sytavik.sytavik_nuki;

import static org.junit.Assert.assertTrue;

import android.os.Bundle;
import android.os.Message;

import ch.qos.logback.classic.Logger;
import ch.qos.logback.classic.spi.ILoggingEvent;
import ch.qos.logback.core.read.ListAppender;

import com.sytavik.stubs.AndroidHost;
import com.sytavik.stubs.NukiBridge;
import com.sytavik.stubs.SytaVik;

import java.net.ServerSocket;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.slf4j.LoggerFactory;

/** The app on the Android host stand-in, with the sytaVik, watchdog and bridge stand-ins and the log read back. */
@RunWith(RobolectricTestRunner.class)
public abstract class JobBasis {

    NukiBridge bridge;
    SytaVik sytaVik;
    AndroidHost host;
    int webPort;
    final ListAppender<ILoggingEvent> log = new ListAppender<>();

    @Before
    public void vorbereiten() throws Exception {
        bridge = new NukiBridge(0, "1A2B", "geheim");
        webPort = freier_Port();
        sytaVik = new SytaVik(element(1, 2, "geheim", webPort));
        log.start();
        ((Logger) LoggerFactory.getLogger(Logger.ROOT_LOGGER_NAME)).addAppender(log);
    }

    @After
    public void aufraeumen() {
        ((Logger) LoggerFactory.getLogger(Logger.ROOT_LOGGER_NAME)).detachAppender(log);
        // host is null when a test never started the app, and m_Service is null once the service
        // has stopped.
        if (host != null && host.m_Service != null)
            host.m_Service.get().beende_Service();
        bridge.stop();
    }

    Bundle element(int id, int nameId, String token, int port) {
        // Reads the port from the running bridge, so it works only after bridge has been created
        // in vorbereiten.
        return SytaVik.element(id, nameId, "127.0.0.1", String.valueOf(bridge.get_Port()), token, "1A2B", String.valueOf(port));
    }

    static int freier_Port() throws Exception {
        // Port 0 lets the system choose an unused port. The socket is closed on return, so the
        // port is free again for the plug-in to bind.
        try (ServerSocket socket = new ServerSocket(0)) {
            return socket.getLocalPort();
        }
    }

    void starten(SytaVik sytaVik) throws Exception {
        host = new AndroidHost(sytaVik);
        host.starten();
    }

    /** Starts the app and waits until its element is registered: callback set, lock list read. */
    void registriert() throws Exception {
        starten(sytaVik);
        assertTrue(host.bis(() -> sytaVik.empfangen(101).size() == 2));
    }

    int geloggt(String text) {
        int anzahl = 0;
        // Counts events, not occurrences: a message holding the text twice counts once.
        for (ILoggingEvent event : log.list)
            if (event.getFormattedMessage().contains(text))
                anzahl++;
        return anzahl;
    }

    /** The object values (101) sytaVik got, as "object index=value". */
    List<String> werte() {
        List<String> werte = new ArrayList<>();
        for (Message message : sytaVik.empfangen(101))
            werte.add(message.arg2 + "=" + ((Bundle) message.obj).getString("Objekt_Wert_to_sytaVik"));
        return werte;
    }

    List<String> infos(int id) {
        List<String> infos = new ArrayList<>();
        for (Message message : sytaVik.empfangen(103))
            if (message.arg1 == id)
                infos.add(((Bundle) message.obj).getString("Info"));
        return infos;
    }
}
