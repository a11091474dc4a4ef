package com.evdevan.xunsmart.gallery.downloadUtils;

import android.os.AsyncTask;

import com.evdevan.xunsmart.utils.HttpUtil;

/**
 * Posts a body to the file server off the main thread: execute(url, body). The callback gets
 * onStart, then on the main thread onComplete with the reply text; a failed request calls
 * onError and then onComplete with null.
 */
public class RequestTask extends AsyncTask<String, Void, String> {

    private DownloadCallback callback;

    public RequestTask(DownloadCallback callback) {
        this.callback = callback;
    }

    @Override
    protected void onPreExecute() {
        callback.onStart();
    }

    @Override
    protected String doInBackground(String... params) {
        return HttpUtil.post(null, params[1], params[0], params[0].startsWith("https"));
    }

    @Override
    protected void onPostExecute(String result) {
        if (result == null) {
            callback.onError(null);
        }
        callback.onComplete(result);
    }
}
