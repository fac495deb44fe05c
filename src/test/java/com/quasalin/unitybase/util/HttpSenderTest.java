/*
 * Robolectric tests of HttpSender's GET and POST against a local HttpServer on a free port. The
 * /reply handler sends a long Chinese text followed by whatever the request carried. It flushes in
 * 700-byte pieces, so the reply arrives over several reads and a multi-byte character may be split
 * between them. The listener records the answer and the thread it ran on. awaitAnswer idles the
 * main looper until an answer comes, checks that the answer ran on the test's thread, and resets
 * it for the next call.
 */
package com.quasalin.unitybase.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;

@RunWith(RobolectricTestRunner.class)
public class HttpSenderTest {
    private HttpServer server;
    private String base;
    private String body;
    private String answer;
    /**
     * Thread each answer was delivered on, compared with the test thread.
     */
    private Thread answeredOn;

    private final HttpSender.OnHttpGetListener listener = new HttpSender.OnHttpGetListener() {
        @Override
        public void onSuccess(String strResult) {
            answer = "ok " + strResult;
            answeredOn = Thread.currentThread();
        }

        @Override
        public void onError(String strError) {
            answer = "error " + strError;
            answeredOn = Thread.currentThread();
        }
    };

    @Before
    public void setUp() throws IOException {
        StringBuilder text = new StringBuilder();
        while (text.length() < 5000) text.append("中文回复，逐段送达。");
        body = text.toString();
        // Port 0 lets the system pick a free port, which is read back below to build base.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // Replies with its body, then the request's, in flushes of 700 bytes.
        server.createContext("/reply", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                ByteArrayOutputStream reply = new ByteArrayOutputStream();
                reply.write(body.getBytes(StandardCharsets.UTF_8));
                InputStream in = exchange.getRequestBody();
                byte[] buff = new byte[512];
                for (int n; (n = in.read(buff)) != -1; ) reply.write(buff, 0, n);
                byte[] bytes = reply.toByteArray();
                // A length of 0 makes HttpServer send the reply chunked, with no total length
                // given ahead.
                exchange.sendResponseHeaders(200, 0);
                OutputStream out = exchange.getResponseBody();
                // For example, a 15000-byte reply goes out as 22 writes: 21 of 700 bytes and a
                // last one of 300.
                for (int at = 0; at < bytes.length; at += 700) {
                    out.write(bytes, at, Math.min(700, bytes.length - at));
                    out.flush();
                }
                out.close();
            }
        });
        server.start();
        base = "http://127.0.0.1:" + server.getAddress().getPort();
    }

    @After
    public void tearDown() {
        server.stop(0);
    }

    private String awaitAnswer() throws InterruptedException {
        // Waits about ten seconds at most. idle runs the answer if it was posted to the main
        // looper.
        for (int i = 0; i < 1000 && answer == null; i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        // The listener must run on the test's own thread, not on the thread that made the request.
        assertEquals(Thread.currentThread(), answeredOn);
        String got = answer;
        // Cleared so that the next call's answer is awaited anew.
        answer = null;
        return got;
    }

    /** Compares long replies without printing them. */
    private static void assertReply(String expected, String got) {
        // Lengths are compared first, so a mismatch shows two numbers instead of two long texts.
        assertEquals(expected.length(), got.length());
        assertTrue("the reply differs", expected.equals(got));
    }

    @Test
    public void getAndPostDeliverTheWholeBody() throws Exception {
        // Both forms are covered: the static call taking the listener, and the instance built with
        // it.
        HttpSender.doGet(base + "/reply", listener);
        assertReply("ok " + body, awaitAnswer());

        new HttpSender(listener).doPost(base + "/reply", "{\"名\":\"值\"}");
        // The POST body is echoed after the fixed reply, so the result must equal body followed by
        // the JSON sent, with UTF-8 kept intact both ways.
        assertReply("ok " + body + "{\"名\":\"值\"}", awaitAnswer());
    }

    @Test
    public void statusOtherThan200AndBadUrlReachOnError() throws Exception {
        // The server has no context for /missing, so it returns 404, which reaches onError as
        // "Http Error Code:404".
        new HttpSender(listener).doGet(base + "/missing");
        assertEquals("error Http Error Code:404", awaitAnswer());
        HttpSender.doPost(base + "/missing", "{}", listener);
        assertEquals("error Http Error Code:404", awaitAnswer());

        // A string with no scheme makes URL parsing fail, and its message, "no protocol: no-url",
        // reaches onError.
        HttpSender.doGet("no-url", listener);
        assertEquals("error no protocol: no-url", awaitAnswer());
    }
}
