/*
 * Performs one HTTP GET or POST off the main thread and hands the outcome to a NetworkCallback on
 * the main thread. doInBackground either reads the whole body or records the exception text in
 * error. onPostExecute then calls getError if error was set, and getResponse otherwise. Each
 * instance runs only once, as AsyncTask allows a single execute.
 */
package com.selsaro.restforwardtosms.utils;

import android.os.AsyncTask;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Scanner;

public class NetworkTask extends AsyncTask<Void, Void, String> {

    public enum POST_GET { POST, GET }

    private final NetworkCallback callback;
    private final String url;
    private final String data;
    private final POST_GET method;
    private String error;

    public NetworkTask(NetworkCallback callback, String url, String data, POST_GET method) {
        this.callback = callback;
        this.url = url;
        this.data = data;
        this.method = method;
    }

    @Override
    protected String doInBackground(Void... params) {
        try {
            HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
            // The enum constant names double as HTTP method names, so they must stay exactly
            // "POST" and "GET".
            connection.setRequestMethod(method.name());
            // A body is sent only for POST; data passed with GET is ignored.
            if (method == POST_GET.POST && data != null) {
                connection.setDoOutput(true);
                connection.getOutputStream().write(data.getBytes("UTF-8"));
            }
            // Integer division keeps only the status class: 204 gives 2 and passes, while 404
            // gives 4 and ends up as "java.io.IOException: HTTP 404" in error.
            if (connection.getResponseCode() / 100 != 2) throw new IOException("HTTP " + connection.getResponseCode());
            // The \A delimiter matches only at the start of input, so next returns the whole body,
            // and an empty body yields "".
            Scanner body = new Scanner(connection.getInputStream(), "UTF-8").useDelimiter("\\A");
            return body.hasNext() ? body.next() : "";
        } catch (Exception e) {
            error = e.toString();
            return null;
        }
    }

    @Override
    protected void onPostExecute(String result) {
        if (error != null) callback.getError(error);
        else callback.getResponse(result);
    }
}
