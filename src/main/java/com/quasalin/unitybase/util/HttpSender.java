/*
 * Sends an HTTP GET or a JSON POST on a new low-priority thread and passes the reply body or an
 * error text to a listener. The static helpers build a fresh instance for each call. The
 * instance's Handler, made in the constructor, carries each result from the worker thread back to
 * the thread whose Looper it uses, and the listener is called there. The worker methods report
 * through DidSuccess and DidFail, and only a 200 response counts as success; its body is read
 * whole and decoded as UTF-8.
 */
package com.quasalin.unitybase.util;

import android.os.Handler;
import android.os.Message;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;

public class HttpSender {
    /**
     * Message codes read by the Handler; msg.obj holds the reply or the error text.
     */
    private static final int SUCCESS = 0x00;
    private static final int ERROR   = 0x01;

    private Handler mHandler = null;
    private OnHttpGetListener mListener = null;

    public HttpSender(OnHttpGetListener listener) { InitHandler(); mListener = listener; }
    /**
     * e.getMessage() may be null, and String.valueOf in the Handler then passes the text "null" to
     * onError.
     */
    private void DidFail(String strError)         { Message msg = Message.obtain(); msg.what = ERROR;   msg.obj = strError; mHandler.sendMessage(msg); }
    private void DidSuccess(String strReply)      { Message msg = Message.obtain(); msg.what = SUCCESS; msg.obj = strReply; mHandler.sendMessage(msg); }
    private void InitHandler() {
        if (mHandler != null) return;
        // Handler() binds to the Looper of the thread that builds the HttpSender, so it must be
        // built on a thread that has one, and the listener calls run on that thread.
        mHandler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                switch (msg.what) {
                    case SUCCESS: mListener.onSuccess(msg.obj.toString()); break;
                    case ERROR:   mListener.onError(String.valueOf(msg.obj)); break;
                }
            }
        };
    }

    public static void doGet(String urlString, OnHttpGetListener listener) {
        HttpSender httpSender = new HttpSender(listener);
        httpSender.doGet(urlString);
    }

    /**
     * The Handler reads mListener only when a result arrives, so a listener set here before then
     * receives a pending result.
     */
    public void setOnHttpListener(OnHttpGetListener listener) { mListener = listener; }

    public static void doPost(String urlString, String jsonData, OnHttpGetListener listener) {
        HttpSender httpSender = new HttpSender(listener);
        httpSender.doPost(urlString, jsonData);
    }

    public interface OnHttpGetListener {
        public abstract void onSuccess(String strResult);
        public abstract void onError(String strError);
    }

    public void doGet(final String urlString) {
        Thread t = new Thread() {
            @Override
            public void run() { httpGet(urlString); }
        };
        // Each call starts its own thread; no pool or queue limits how many requests run at once.
        t.setPriority(Thread.MIN_PRIORITY);
        t.start();
    }

    public void doPost(final String urlString, final String jsonData) {
        Thread t = new Thread() {
            @Override
            public void run() {
                httpPostEntity(urlString, jsonData);
            }
        };
        t.setPriority(Thread.MIN_PRIORITY);
        t.start();
    }

    // Reads the reply to its end and decodes it once as UTF-8.
    private static String readBody(InputStream is) throws IOException {
        // Collecting raw bytes before decoding keeps a multi-byte UTF-8 character split across two
        // 1024-byte reads from being decoded in halves.
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        byte[] buff = new byte[1024];
        int len;
        while ((len = is.read(buff, 0, 1024)) != -1) body.write(buff, 0, len);
        return body.toString("UTF-8");
    }

    private void httpGet(String urlString) {
        URL url;
        try { url = new URL(urlString); }
        catch (MalformedURLException e) { DidFail(e.getMessage()); return; }

        HttpURLConnection conn;
        String reply;
        try { conn = (HttpURLConnection) url.openConnection(); }
        catch (IOException e) { DidFail(e.getMessage()); return; }

        try {
            conn.setDoOutput(false);
            conn.setDoInput(true);
            conn.setConnectTimeout(15 * 1000);
            conn.setRequestMethod("GET");
            conn.setRequestProperty("Content-Type", "text/html; charset=UTF-8");

            // getResponseCode sends the request and waits for the status line; any status but 200,
            // other 2xx codes included, is reported as an error such as "Http Error Code:404".
            int nResponseCode = conn.getResponseCode();
            if (nResponseCode != HttpURLConnection.HTTP_OK) { DidFail("Http Error Code:" + nResponseCode); return; }

            InputStream is   = new BufferedInputStream(conn.getInputStream());
            reply = readBody(is);

            is.close();
        } catch (IOException e) {
            DidFail(e.getMessage());
            return;
        } finally {
            // Runs on every exit from the try block, including the early return after a bad
            // status.
            conn.disconnect();
        }
        DidSuccess(reply);
    }

    private void httpPostEntity(String urlString, String jsonData) {
        URL url;
        try {
            url = new URL(urlString);
        } catch (MalformedURLException e) {
            DidFail(e.getMessage());
            return;
        }

        HttpURLConnection conn;
        String reply;
        try {
            conn = (HttpURLConnection) url.openConnection();
        } catch (IOException e) {
            DidFail(e.getMessage());
            return;
        }

        try {
            conn.setDoOutput(true);
            conn.setDoInput(true);
            conn.setUseCaches(false);
            conn.setConnectTimeout(15 * 1000);
            conn.setReadTimeout(15 * 1000);
            conn.setRequestMethod("POST");
            conn.setRequestProperty("Content-Type", "application/json");
            conn.setRequestProperty("Charset", "UTF-8");

            // The body is written as UTF-8 to match the Charset header, and flush pushes it out
            // before getResponseCode completes the request.
            OutputStreamWriter osw = new OutputStreamWriter(conn.getOutputStream(), "utf-8");

            osw.write(jsonData);
            osw.flush();

            int nResponseCode = conn.getResponseCode();
            if (nResponseCode != HttpURLConnection.HTTP_OK) { DidFail("Http Error Code:" + nResponseCode); return; }

            InputStream is   = new BufferedInputStream(conn.getInputStream());
            reply = readBody(is);
            osw.close();
            is.close();
        } catch (Exception e) {
            DidFail(e.getMessage());
            return;
        } finally {
            conn.disconnect();
        }
        DidSuccess(reply);
    }
}
