/*
 * Uploads log files off the main thread while a progress dialog is shown: onPreExecute shows it on
 * the UI thread, doInBackground runs the upload, and onPostExecute dismisses it afterwards.
 */
package com.ixvatro.common.hermes.ui;

import android.app.ProgressDialog;
import android.os.AsyncTask;

import com.ixvatro.common.R;
import com.ixvatro.common.hermes.Log;

class LogUploadTask
extends AsyncTask<Void, Void, Void> {
    /**
     * Created with the activity in the constructor and reused by both UI-thread callbacks.
     */
    ProgressDialog dlg;
    final HermesActivity activity;

    LogUploadTask(HermesActivity hermesActivity) {
        this.activity = hermesActivity;
        this.dlg = new ProgressDialog(hermesActivity);
    }

    @Override
    protected Void doInBackground(Void ... params) {
        Log.uploadLogFiles(this.activity.getApplicationContext());
        return null;
    }

    @Override
    protected void onPostExecute(Void v) {
        this.dlg.dismiss();
    }

    @Override
    protected void onPreExecute() {
        this.dlg.setTitle(R.string.please_wait_text);
        this.dlg.setMessage(this.activity.getString(R.string.uploading_log));
        this.dlg.show();
    }
}
