/*
 * Deletes each given path on a background thread and hands one combined result to an optional
 * callback on the main thread.
 */
package com.BrimeVik.JWOnlineL;

import android.os.AsyncTask;

import java.io.File;

/**
 * Deletes files off the main thread and reports on the main thread whether all were deleted.
 */
public class FileDeleteTask extends AsyncTask<String, Void, Boolean>
{
   public interface DeleteCallback
   {
      void onDeleteResult(boolean ok);
   }

   private final DeleteCallback callback;

   public FileDeleteTask(DeleteCallback callback)
   {
      this.callback = callback;
   }

   @Override
   protected Boolean doInBackground(String... paths)
   {
      boolean ok = true;
      for (String path : paths)
      {
         // A failed delete, such as of a missing file, clears the flag, but the loop still tries
         // the rest.
         if (!new File(path).delete()) ok = false;
      }
      return ok;
   }

   @Override
   protected void onPostExecute(Boolean ok)
   {
      if (this.callback != null) this.callback.onDeleteResult(ok);
   }
}
