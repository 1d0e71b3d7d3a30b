/*
 * Deletes every given path with File.delete on a background thread, then hands one combined
 * success flag to the callback, if there is one, on the main thread.
 */
package com.nordadex.dugem;

import android.os.AsyncTask;

import java.io.File;

/**
 * Deletes a file off the main thread and reports the outcome on the main thread.
 */
public class FileDeleteTask extends AsyncTask<String, Void, Boolean> {

    public interface FileDeleteCallback {
        void onDeleteComplete(boolean succeeded);
    }

    private final FileDeleteCallback callback;

    public FileDeleteTask(FileDeleteCallback callback) {
        this.callback = callback;
    }

    @Override
    protected Boolean doInBackground(String... paths) {
        boolean succeeded = true;
        for (String path : paths) {
            // The &= keeps trying the later paths after a failure. The result is true only if
            // every delete succeeded, and true when no paths are given.
            succeeded &= new File(path).delete();
        }
        return succeeded;
    }

    @Override
    protected void onPostExecute(Boolean succeeded) {
        if (callback != null) {
            callback.onDeleteComplete(succeeded);
        }
    }
}
