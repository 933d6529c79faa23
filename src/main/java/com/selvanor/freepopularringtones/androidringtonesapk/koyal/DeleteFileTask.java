package com.selvanor.freepopularringtones.androidringtonesapk.koyal;

import android.os.AsyncTask;

import java.io.File;

/**
 * Deletes the given files off the main thread, then reports on the main thread whether all of them
 * were deleted.
 */
public class DeleteFileTask extends AsyncTask<String, Void, Boolean>
{
    public interface DeleteCallback
    {
        void onDeleted(boolean success);
    }

    private final DeleteCallback callback;

    public DeleteFileTask(DeleteCallback callback)
    {
        this.callback = callback;
    }

    @Override
    protected Boolean doInBackground(String... paths)
    {
        boolean success = true;
        for (String path : paths)
            success &= new File(path).delete();
        return success;
    }

    @Override
    protected void onPostExecute(Boolean success)
    {
        callback.onDeleted(success);
    }
}
