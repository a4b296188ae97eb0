/*
 * Deletes the file at the first path on a background thread and passes File.delete()'s result to a
 * callback on the main thread.
 */
package com.TalleLor.djmananaoffline;

import android.os.AsyncTask;

import java.io.File;

/*
 * Deletes a file off the main thread and reports the result on the main thread.
 */
class FileDeleteTask extends AsyncTask<String, Void, Boolean> {
    interface DeleteCallback {
        void onDeleteComplete(boolean result);
    }

    private final DeleteCallback callback;

    FileDeleteTask(DeleteCallback callback) {
        this.callback = callback;
    }

    @Override
    protected Boolean doInBackground(String... paths) {
        // Only the first path is used; a missing or undeletable file gives false rather than an
        // exception.
        return new File(paths[0]).delete();
    }

    @Override
    protected void onPostExecute(Boolean result) {
        callback.onDeleteComplete(result);
    }
}
