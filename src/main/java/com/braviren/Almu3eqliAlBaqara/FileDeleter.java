/*
 * A one-shot AsyncTask: each instance runs once and reports to the callback it was built with.
 */
package com.braviren.Almu3eqliAlBaqara;

import android.os.AsyncTask;

import java.io.File;

/**
 * Deletes the given path in the background and hands the result to the callback on the main
 * thread.
 */
public class FileDeleter extends AsyncTask<String, Void, Boolean>
{
    public interface DeleteCallback
    {
        void onDeleteResult(boolean deleted);
    }

    private final DeleteCallback callback;

    public FileDeleter(DeleteCallback callback) {
        this.callback = callback;
    }

    @Override
    protected Boolean doInBackground(String... paths) {
        // Only the first path is used; false covers both a missing file and a failed delete, such
        // as of a non-empty folder.
        return new File(paths[0]).delete();
    }

    @Override
    protected void onPostExecute(Boolean deleted) {
        callback.onDeleteResult(deleted);
    }
}
