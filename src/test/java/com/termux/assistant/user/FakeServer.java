package com.termux.assistant.user;

import android.os.Looper;

import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.Collections;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import static org.robolectric.Shadows.shadowOf;

/** Test helper: an HTTP server on 127.0.0.1 that records each request and answers by a function. */
final class FakeServer implements AutoCloseable {
    interface Answer { Object[] on(String path, String body); }  // {status, json}

    final List<String> requests = Collections.synchronizedList(new ArrayList<>());
    private final HttpServer server;

    FakeServer(int port, Answer answer) throws Exception {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", ex -> {
            InputStream in = ex.getRequestBody();
            ByteArrayOutputStream b = new ByteArrayOutputStream();
            in.transferTo(b);
            String path = ex.getRequestURI().toString(), body = b.toString("UTF-8");
            requests.add(path + " " + body);
            Object[] r = answer.on(path, body);
            byte[] out = String.valueOf(r[1]).getBytes("UTF-8");
            ex.sendResponseHeaders((Integer) r[0], out.length);
            try (OutputStream os = ex.getResponseBody()) { os.write(out); }
        });
        server.start();
    }

    /** A task server on 8770 that answers every task with this output and exit code. */
    static FakeServer tasks(String output, int exitCode) throws Exception {
        return new FakeServer(Ports.server(), (p, b) -> new Object[]{200,
                "{\"output\":" + org.json.JSONObject.quote(output) + ",\"exit_code\":" + exitCode + "}"});
    }

    String last() { return requests.isEmpty() ? null : requests.get(requests.size() - 1); }

    /** The "task" of the last request's JSON body. */
    String lastTask() throws Exception {
        String l = last();
        return new org.json.JSONObject(l.substring(l.indexOf(' ') + 1)).getString("task");
    }

    /** The file after --write-media in the last task. */
    String lastTaskFile() {
        try { String t = lastTask(); return t.substring(t.indexOf("--write-media ") + 14); } catch (Exception e) { return null; }
    }

    @Override public void close() { server.stop(0); }

    /** Runs the main looper until cond holds (worker threads post back to it); fails after 10 s. */
    static void until(BooleanSupplier cond) {
        long end = System.currentTimeMillis() + 10000;
        while (!cond.getAsBoolean()) {
            if (System.currentTimeMillis() > end) throw new AssertionError("timed out");
            shadowOf(Looper.getMainLooper()).idle();
            try { Thread.sleep(10); } catch (InterruptedException e) { throw new AssertionError(e); }
        }
    }
}
