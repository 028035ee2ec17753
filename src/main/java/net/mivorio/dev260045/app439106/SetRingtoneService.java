/*
 * Runs each request on the worker thread of the intent service, one at a time. The intent names
 * the item, the asset folder and the sound type. The steps run in a fixed order: open the audio,
 * write it to the shared folder, make the media store entry, and set it as the default for the
 * type. Exactly one local broadcast always ends a handled intent. It carries the type and either
 * the new uri or an error message, so receivers learn the outcome without asking. Any IOException
 * along the way, including a null media store uri, becomes the ERROR broadcast.
 */
package net.mivorio.dev260045.app439106;

import android.app.IntentService;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Sets an item's audio as the ringtone, notification or alarm sound: copies it (from the cache,
 * the app's assets or the network) to the shared sounds folder of its type, adds it to the media
 * store and makes it the default sound, then broadcasts RINGTONE_SET, or ERROR with a message.
 */
public class SetRingtoneService extends IntentService {

    public SetRingtoneService() {
        super("SetRingtoneService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        AudioItem item = intent.getParcelableExtra("net.mivorio.dev260045.app439106.SetRingtoneService.AUDIO_ITEM");
        String folder = intent.getStringExtra("net.mivorio.dev260045.app439106.SetRingtoneService.AUDIO_FOLDER");
        // A missing type extra means a phone ringtone.
        int type = intent.getIntExtra("net.mivorio.dev260045.app439106.SetRingtoneService.RINGTONE_TYPE", RingtoneManager.TYPE_RINGTONE);
        Intent result = new Intent();
        // Receivers must list the default category in their filters, since an intent's categories
        // must all appear in the filter to match.
        result.addCategory(Intent.CATEGORY_DEFAULT);
        try {
            ContentValues values = new ContentValues();
            values.put(MediaStore.MediaColumns.TITLE, item.title);
            values.put(MediaStore.MediaColumns.MIME_TYPE, "audio/mpeg");
            // For the three known types exactly one of these flags is true; any other value leaves
            // all three false and still reaches the ringtone folder below.
            values.put(MediaStore.Audio.Media.IS_RINGTONE, type == RingtoneManager.TYPE_RINGTONE);
            values.put(MediaStore.Audio.Media.IS_NOTIFICATION, type == RingtoneManager.TYPE_NOTIFICATION);
            values.put(MediaStore.Audio.Media.IS_ALARM, type == RingtoneManager.TYPE_ALARM);
            values.put(MediaStore.Audio.Media.IS_MUSIC, false);
            Uri uri = addToSounds(item, folder, type, values);
            // A media store that refuses the row gives no uri, and this turns that into the same
            // ERROR path as a failed copy.
            if (uri == null) {
                throw new IOException(getString(R.string.unable_to_add_sound, item.title));
            }
            // Runs only after the audio is stored and indexed, so the default always points at a
            // complete entry.
            RingtoneManager.setActualDefaultRingtoneUri(this, type, uri);
            result.setAction("net.mivorio.dev260045.app439106.SetRingtoneService.RINGTONE_SET");
            result.putExtra("net.mivorio.dev260045.app439106.SetRingtoneService.RINGTONE_URI", uri.toString());
        } catch (IOException e) {
            result.setAction("net.mivorio.dev260045.app439106.SetRingtoneService.ERROR");
            result.putExtra("net.mivorio.dev260045.app439106.SetRingtoneService.ERROR_MESSAGE", e.getMessage());
        }
        // Added on both outcomes, so a receiver can tell which kind of sound the result is for.
        result.putExtra("net.mivorio.dev260045.app439106.SetRingtoneService.RINGTONE_TYPE", type);
        LocalBroadcastManager.getInstance(this).sendBroadcast(result);
    }

    /**
     * Copies the item's audio into the shared folder for sounds of the type and adds it to the
     * media store with the values; returns its media store uri, or null. From Android 10 on, apps
     * create shared files through the media store, which refuses their paths.
     */
    private Uri addToSounds(AudioItem item, String folder, int type, ContentValues values) throws IOException {
        // Alarm and notification get their own folders; every other type, ringtone included, goes
        // to the ringtones folder.
        String directory = type == RingtoneManager.TYPE_ALARM ? Environment.DIRECTORY_ALARMS
                : type == RingtoneManager.TYPE_NOTIFICATION ? Environment.DIRECTORY_NOTIFICATIONS
                : Environment.DIRECTORY_RINGTONES;
        // The file keeps the name AudioCacheService gives the path of the item's uri, so the same
        // item always lands on the same name in a folder.
        String name = AudioCacheService.fileName(Uri.parse(item.uri).getPath());
        // Here the row is made first and the audio is written into the stream the resolver opens
        // for it. When insert gives null nothing is copied, and the null goes back to the caller.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            values.put(MediaStore.MediaColumns.DISPLAY_NAME, name);
            values.put(MediaStore.MediaColumns.RELATIVE_PATH, directory);
            Uri uri = getContentResolver().insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values);
            if (uri != null) {
                copy(openAudio(item, folder), getContentResolver().openOutputStream(uri));
            }
            return uri;
        }
        // Before Android 10 the file is written straight to the public folder first, and the media
        // store row then records its path in DATA.
        File sounds = Environment.getExternalStoragePublicDirectory(directory);
        // Creates the folder and any parents when missing; an existing folder is left as is.
        sounds.mkdirs();
        File file = new File(sounds, name);
        copy(openAudio(item, folder), new FileOutputStream(file));
        values.put(MediaStore.MediaColumns.DATA, file.getAbsolutePath());
        // The content uri is chosen from the file's path, so the row goes into the volume that
        // holds the file.
        return getContentResolver().insert(MediaStore.Audio.Media.getContentUriForPath(file.getAbsolutePath()), values);
    }

    /**
     * Takes ownership of both streams. The nested finally blocks close the output and then the
     * input even when a read, a write or the first close throws. The exception that reaches the
     * caller is the one thrown last.
     */
    private static void copy(InputStream in, OutputStream out) throws IOException {
        try {
            try {
                byte[] buffer = new byte[8192];
                int count;
                while ((count = in.read(buffer)) != -1) {
                    out.write(buffer, 0, count);
                }
            } finally {
                out.close();
            }
        } finally {
            in.close();
        }
    }

    /**
     * The cached file when the shared cache holds one, else the asset under the folder, else the
     * item's address.
     */
    private InputStream openAudio(AudioItem item, String folder) throws IOException {
        // The cache is tried first, so a downloaded item is never fetched again.
        String cachedFile = AudioCacheService.getCachedFile(item.uri);
        if (cachedFile != null) {
            return new FileInputStream(cachedFile);
        }
        if (item.isAsset()) {
            // With folder "sounds" and uri "a.mp3" the asset is "sounds/a.mp3"; a null or empty
            // folder opens the uri as given.
            return getAssets().open(folder != null && folder.length() > 0 ? folder + "/" + item.uri : item.uri);
        }
        // Only items that are neither cached nor assets reach the network; HttpDownloader opens
        // the item's address and asks for any audio type.
        return HttpDownloader.openConnection(item.uri, "audio/*", null, 30000, 60000).getInputStream();
    }
}
