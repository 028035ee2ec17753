/*
 * Restores one saved cache map in the background and announces the outcome. The map is published
 * before the LOADED broadcast, so a receiver can fetch it at once. A missing file yields
 * FILE_NOT_FOUND without any read.
 */
package net.mivorio.dev260045.app439106;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.ObjectInputStream;

/**
 * Reads a cache map from the app's files directory and publishes it with
 * AudioCacheService.putCache under its file name. Broadcasts LOADED, FILE_NOT_FOUND or ERROR with
 * the extras of the request (the file name, MERGE_AND_DELETE).
 */
public class AudioCacheLoader extends IntentService {
    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        final String filename = intent.getStringExtra("net.mivorio.dev260045.app439106.extra.FILENAME");
        final File file = getFileStreamPath(filename);
        String result = "FILE_NOT_FOUND";
        if(file.exists()) {
            try (ObjectInputStream in = new ObjectInputStream(new BufferedInputStream(new FileInputStream(file)))) {
                AudioCacheService.putCache(filename, (AudioCacheMap) in.readObject());
                result = "LOADED";
            } catch (IOException | ClassNotFoundException | ClassCastException e) {
                e.printStackTrace();
                result = "ERROR";
            }
        }

        final Intent i = new Intent();
        i.setAction("net.mivorio.dev260045.app439106.AudioCacheLoader.broadcast." + result);
        i.addCategory(Intent.CATEGORY_DEFAULT);
        // Copying every request extra lets the receiver tell which request this answers.
        i.putExtras(intent.getExtras());
        LocalBroadcastManager.getInstance(this).sendBroadcast(i);
    }
}
