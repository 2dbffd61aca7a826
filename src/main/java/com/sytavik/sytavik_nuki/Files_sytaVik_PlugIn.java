/*
 * Copies each given file into Download/_sytaVik/Logger/ under its own name, replacing a file
 * already there, and logs each success or failure.
 */
package com.sytavik.sytavik_nuki;

import android.content.Context;
import android.os.Environment;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

/**
 * Copies the logger files into the public Download folder under _sytaVik/Logger/, where the user
 * can reach them.
 */
public class Files_sytaVik_PlugIn {

    private final String TAG = "Files_sytaVik_PlugIn : ";

    public Files_sytaVik_PlugIn(Context context) {
    }

    public void copyLoggerFiles(File[] files) {
        // A null array only logs an error and creates no folder; an empty array still creates the
        // folder and copies nothing.
        if (files == null) {
            MainApplication.Logger.error(TAG + "no logger files");
            return;
        }
        File ziel = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS), "_sytaVik/Logger/");
        // The result of mkdirs is not used: if the folder cannot be made, each copy throws and is
        // logged below.
        ziel.mkdirs();
        for (File file : files) {
            try {
                Files.copy(file.toPath(), new File(ziel, file.getName()).toPath(), StandardCopyOption.REPLACE_EXISTING);
                MainApplication.Logger.info(TAG + "copied {} to {}", file.getName(), ziel);
            } catch (Exception e) {
                // A failing file is only logged, so the loop goes on with the remaining files.
                MainApplication.Logger.error(TAG + "cannot copy {} e:{}", file.getName(), String.valueOf(e));
            }
        }
    }
}
