/*
 * Persists one published cache map in the background and reports the outcome by local broadcast.
 * Nothing is written when no map is published under the name. The broadcast carries only the file
 * name, unlike the loader and updater, which echo all request extras.
 */
package net.mivorio.dev260045.app439106;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.BufferedOutputStream;
import java.io.IOException;
import java.io.ObjectOutputStream;

/**
 * Writes the cache map that AudioCacheService.putCache published under a file name to that file
 * in the app's files directory. Broadcasts SAVED or ERROR with the file name.
 */
public class AudioCacheSaver extends IntentService {
    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Started with startForegroundService, so it must show a notification while it runs; the
        // channel is the one AudioCacheService creates.
        startForeground(R.id.audio_cache_saver_notification, new NotificationCompat.Builder(this, "audio_cache")
                .setSmallIcon(android.R.drawable.stat_sys_download).build());
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        final String filename = intent.getStringExtra("net.mivorio.dev260045.app439106.extra.FILENAME");
        // getCache returns null when nothing was published under this name, which ends in an ERROR
        // broadcast.
        final AudioCacheMap cache = AudioCacheService.getCache(filename);
        String result = "ERROR";
        if(cache != null) {
            // The whole write holds the map's lock, so a change or an updater's write of the same
            // map waits for it.
            synchronized(cache) {
                // MODE_PRIVATE truncates any earlier contents, and try-with-resources closes the
                // stream before the lock is released.
                try (ObjectOutputStream out = new ObjectOutputStream(new BufferedOutputStream(openFileOutput(filename, MODE_PRIVATE)))) {
                    out.writeObject(cache);
                    result = "SAVED";
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }

        final Intent i = new Intent();
        i.setAction("net.mivorio.dev260045.app439106.AudioCacheSaver.broadcast." + result);
        i.addCategory(Intent.CATEGORY_DEFAULT);
        i.putExtra("net.mivorio.dev260045.app439106.extra.FILENAME", filename);
        LocalBroadcastManager.getInstance(this).sendBroadcast(i);
    }
}
