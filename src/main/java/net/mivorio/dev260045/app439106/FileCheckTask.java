/*
 * Deletes one file on a background thread and hands the outcome to a callback on the main thread.
 */
package net.mivorio.dev260045.app439106;

import android.os.AsyncTask;

import java.io.File;

/**
 * Deletes the file at the given path off the main thread and reports on the main thread whether
 * it is gone.
 */
public class FileCheckTask extends AsyncTask<String, Void, Boolean> {
    public interface FileCheckCallback {
        void onChecked(boolean deleted);
    }

    private final FileCheckCallback callback;

    public FileCheckTask(FileCheckCallback callback) {
        this.callback = callback;
    }

    @Override
    protected Boolean doInBackground(String... paths) {
        final File file = new File(paths[0]);
        // True when delete succeeded or the file is already gone, e.g. a path that never existed;
        // only paths[0] is read.
        return file.delete() || !file.exists();
    }

    @Override
    protected void onPostExecute(Boolean deleted) {
        callback.onChecked(deleted);
    }
}
