/*
 * Runs the bundled task server script under python3, with HOME pointed at a temporary folder, and
 * checks its HTTP API on port 8770. It covers task execution, the history list, deleting and
 * clearing history, and 400 answers for bad input. Each test starts a new process and waits for
 * /health, then destroys the process afterwards.
 */
package com.termux.assistant.user;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import static org.junit.Assert.assertEquals;

/** Issue «The Termux side»: the deployed task server, run with python3 and HOME in a temp folder. */
public class TaskServerTest {
    @Rule public TemporaryFolder home = new TemporaryFolder();
    private Process server;

    @Before
    public void start() throws Exception {
        // Server output goes to a file in the temp folder instead of a pipe that nobody reads, so
        // the process cannot stall on a full pipe.
        ProcessBuilder pb = new ProcessBuilder("python3", new File("src/main/assets/setup/bin-core/ai-tasker-server-user").getAbsolutePath())
                .redirectErrorStream(true).redirectOutput(new File(home.getRoot(), "server.out"));
        pb.environment().put("HOME", home.getRoot().getPath());
        server = pb.start();
        for (int i = 0; i < 100; i++) {
            // Polls up to 100 times, sleeping 100 ms after each connection failure, so startup
            // gets about ten seconds. A non-200 answer retries straight away without sleeping.
            try { if (call("GET", "/health", null)[0].equals("200")) return; } catch (Exception e) { Thread.sleep(100); }
        }
        throw new AssertionError("server did not start");
    }

    @After
    public void stop() throws Exception {
        server.destroy();
        server.waitFor();
    }

    /**
     * Returns {status code as text, body}. For codes of 400 and above the body is read from the
     * error stream, because getInputStream throws for those codes.
     */
    static String[] call(String method, String path, String body) throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL("http://127.0.0.1:8770" + path).openConnection();
        c.setRequestMethod(method);
        if (body != null) {
            c.setDoOutput(true);
            try (OutputStream os = c.getOutputStream()) { os.write(body.getBytes("UTF-8")); }
        }
        int code = c.getResponseCode();
        try (InputStream in = code >= 400 ? c.getErrorStream() : c.getInputStream()) {
            return new String[]{String.valueOf(code), new String(in.readAllBytes(), "UTF-8")};
        }
    }

    @Test
    public void taskAnswersOutputAndExitCodeAndLandsInHistory() throws Exception {
        String[] r = call("POST", "/task", "{\"task\":\"auto:echo hi; pwd; echo err >&2; exit 3\"}");
        assertEquals("200", r[0]);
        JSONObject o = new JSONObject(r[1]);
        // stdout and stderr arrive merged in their order. The working directory equals HOME in
        // canonical form, because the temp path may resolve through a symlink.
        assertEquals("hi\n" + home.getRoot().getCanonicalPath() + "\nerr\n", o.getString("output"));
        assertEquals(3, o.getInt("exit_code"));
        call("POST", "/task", "{\"task\":\"copy_exec:true\"}");

        // History lists newest first, so the copy_exec task is at index 0 and the failed task at
        // index 1.
        JSONObject first = new JSONObject(call("GET", "/history", null)[1]).getJSONArray("tasks").getJSONObject(0);
        assertEquals("copy_exec:true", first.getString("task"));
        assertEquals("success", first.getString("status"));
        JSONObject second = new JSONObject(call("GET", "/history", null)[1]).getJSONArray("tasks").getJSONObject(1);
        assertEquals("error", second.getString("status"));
        assertEquals(3, second.getInt("exit_code"));

        // Deleting one entry by its id leaves one entry, and clearing leaves none.
        call("POST", "/history/delete", "{\"id\":\"" + first.getString("id") + "\"}");
        assertEquals(1, new JSONObject(call("GET", "/history", null)[1]).getJSONArray("tasks").length());
        call("POST", "/history/clear", "{}");
        assertEquals(0, new JSONObject(call("GET", "/history", null)[1]).getJSONArray("tasks").length());
        assertEquals("{}", call("GET", "/update", null)[1]);
    }

    @Test
    public void badRequestsAnswer400() throws Exception {
        // Body that is not JSON, a body with no task, and an empty task each get 400 with
        // exit_code 2.
        for (String body : new String[]{"not json", "{}", "{\"task\":\"\"}"}) {
            String[] r = call("POST", "/task", body);
            assertEquals(body, "400", r[0]);
            assertEquals(2, new JSONObject(r[1]).getInt("exit_code"));
        }
    }
}
