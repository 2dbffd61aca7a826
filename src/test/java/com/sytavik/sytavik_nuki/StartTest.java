/*
 * Checks what the service start sets up and what the logger functions do. That covers the
 * notification and its button, the level and file from the logback configuration, and a level
 * change ordered by sytaVik. It also covers copying the log folder to Download/_sytaVik/Logger,
 * with the button title changing for one second. Log files are found through the LOG_HOME system
 * property.
 */
package com.sytavik.sytavik_nuki;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.os.Environment;

import ch.qos.logback.classic.Level;
import ch.qos.logback.classic.Logger;
import ch.qos.logback.classic.LoggerContext;
import ch.qos.logback.classic.util.ContextInitializer;

import java.io.File;
import java.nio.file.Files;

import org.junit.Test;
import org.slf4j.LoggerFactory;

public class StartTest extends JobBasis {

    private final File kopien = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS), "_sytaVik/Logger");

    @Test
    public void start_zeigt_Notification_und_schreibt_Log() throws Exception {
        // logback reads its configuration once per process: read it again for this Application
        LoggerContext context = (LoggerContext) LoggerFactory.getILoggerFactory();
        // reset also removes JobBasis's ListAppender from the root logger, so this test reads only
        // the log file.
        context.reset();
        new ContextInitializer(context).autoConfig();
        starten(sytaVik);

        // Colour ff2e7d32 goes with the idle button title, and ffef6c00 with the title shown while
        // copying.
        assertEquals("sytaVik_Nuki V1.0, colour #ff2e7d32, button \"Logger-Dateien kopieren\"", host.notification());
        assertEquals(Level.INFO, ((Logger) LoggerFactory.getLogger(Logger.ROOT_LOGGER_NAME)).getLevel());
        File logDatei = new File(System.getProperty("LOG_HOME"), "sytaVik_Nuki_log");
        assertTrue(Files.readString(logDatei.toPath()).contains("Service_NUKI : onCreate"));
    }

    @Test
    public void logger_Level_von_sytaVik() throws Exception {
        starten(sytaVik);
        sytaVik.loggerLevel("WARN");
        host.laufen(0);
        assertEquals(Level.WARN, ((Logger) LoggerFactory.getLogger(Logger.ROOT_LOGGER_NAME)).getLevel());
    }

    @Test
    public void logger_Dateien_kopieren() throws Exception {
        starten(sytaVik);
        Files.writeString(new File(System.getProperty("LOG_HOME"), "alt_log").toPath(), "Zeile");

        host.an_Service("com.sytavik.sytavik_framework.action.copyLoggerFiles");
        assertEquals("sytaVik_Nuki V1.0, colour #ffef6c00, button \"Logger-Dateien werden kopiert\"", host.notification());
        // The copy has finished when an_Service returns, yet the copying title stays on: still
        // shown at 900 ms, back to idle at 1000 ms.
        assertEquals("Zeile", Files.readString(new File(kopien, "alt_log").toPath()));
        host.laufen(900);
        assertTrue(host.notification().contains("Logger-Dateien werden kopiert"));
        host.laufen(100);
        assertEquals("sytaVik_Nuki V1.0, colour #ff2e7d32, button \"Logger-Dateien kopieren\"", host.notification());
    }

    @Test
    public void ohne_Logger_Ordner_nichts_kopiert_und_Titel_zurueck() throws Exception {
        starten(sytaVik);
        // After the start, LOG_HOME points to a folder that does not exist, so copying finds no
        // files. The property is not restored and stays set for the rest of the process.
        System.setProperty("LOG_HOME", new File(System.getProperty("LOG_HOME"), "fehlt").getPath());

        host.an_Service("com.sytavik.sytavik_framework.action.copyLoggerFiles");
        host.laufen(1000);
        // With no files, Files_sytaVik_PlugIn gets a null array and returns before mkdirs, so no
        // Download folder appears.
        assertFalse(kopien.exists());
        assertTrue(host.notification().contains("button \"Logger-Dateien kopieren\""));
    }
}
