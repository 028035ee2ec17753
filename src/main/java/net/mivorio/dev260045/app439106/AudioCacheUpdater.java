/*
 * Marks one downloaded file as complete in a cache file and writes that file back, off the main
 * thread. It prefers the map AudioCacheService has published under the name, so the in-memory copy
 * and the file stay alike. Otherwise it reads the file, and if that does not exist it starts a new
 * map of the default size. The changes and the write run under the map's lock, the same lock the
 * saver holds.
 */
package net.mivorio.dev260045.app439106;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;

/**
 * Records a finished download (KEY, PATH) in the cache file AUDIO_CACHE_FILENAME, which is not
 * the service's current one: in its published map if there is one, else in the map read from the
 * file, and writes the map back. Broadcasts SAVED or ERROR with the extras of the request.
 */
public class AudioCacheUpdater extends IntentService {
    public AudioCacheUpdater() {
        super("AudioCacheUpdater");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Started with startForegroundService, like the saver.
        startForeground(R.id.audio_cache_updater_notification, new NotificationCompat.Builder(this, "audio_cache")
                .setSmallIcon(android.R.drawable.stat_sys_download).build());
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        final String filename = intent.getStringExtra("net.mivorio.dev260045.app439106.extra.AUDIO_CACHE_FILENAME");
        final String key = intent.getStringExtra("net.mivorio.dev260045.app439106.extra.KEY");
        final String path = intent.getStringExtra("net.mivorio.dev260045.app439106.extra.PATH");
        final File file = getFileStreamPath(filename);
        String result = "SAVED";
        try {
            AudioCacheMap cache = AudioCacheService.getCache(filename);
            if(cache == null && file.exists()) {
                try (ObjectInputStream in = new ObjectInputStream(new BufferedInputStream(new FileInputStream(file)))) {
                    cache = (AudioCacheMap) in.readObject();
                }
            }
            if(cache == null) {
                // The new map has no delete callback, so an eviction here deletes the oldest file
                // without telling anyone.
                cache = new AudioCacheMap(AudioCacheService.defaultCacheSize(), null);
            }
            synchronized(cache) {
                // On a published map each set call also notifies its status listener, if one is
                // set; a map just read from the file has none.
                cache.setPath(key, path);
                cache.setComplete(key, true);
                cache.setState(key, CacheItem.CacheState.DOWNLOADED);
                try (ObjectOutputStream out = new ObjectOutputStream(new BufferedOutputStream(openFileOutput(filename, MODE_PRIVATE)))) {
                    out.writeObject(cache);
                }
            }
        } catch (IOException | ClassNotFoundException | ClassCastException e) {
            e.printStackTrace();
            result = "ERROR";
        }

        final Intent i = new Intent();
        i.setAction("net.mivorio.dev260045.app439106.AudioCacheUpdater.broadcast." + result);
        i.addCategory(Intent.CATEGORY_DEFAULT);
        i.putExtras(intent.getExtras());
        LocalBroadcastManager.getInstance(this).sendBroadcast(i);
    }
}
