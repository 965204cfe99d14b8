package com.termux.assistant.user;

/**
 * Локальные порты сервисов. Набор портов выбирается по имени пакета класса:
 * пакет, оканчивающийся на ".user", получает 8770/8769/8778, иначе 8767/8768/8777.
 */
public final class Ports {
    private Ports() {}

    /** true, если пакет этого класса оканчивается на ".user" */
    private static Boolean cachedIsUser = null;
    /**
     * Computed once and cached; concurrent first calls may both compute it, but they get the same
     * value.
     */
    public static boolean isUser() {
        if (cachedIsUser != null) return cachedIsUser;
        boolean ok = false;
        try {
            String pkg = Ports.class.getPackage().getName();
            ok = pkg != null && pkg.endsWith(".user");
        } catch (Throwable ignored) {}
        cachedIsUser = ok;
        return ok;
    }

    public static int server()   { return isUser() ? 8770 : 8767; }
    public static int vibe()     { return isUser() ? 8769 : 8768; }
    public static int diag()     { return isUser() ? 8778 : 8777; }

    /**
     * path is appended as is and needs its leading slash. In this package server() is 8770, so
     * serverUrl("/x") ends in ":8770/x".
     */
    public static String serverUrl(String path) { return "http://127.0.0.1:" + server() + path; }
    public static String vibeUrl(String path)   { return "http://127.0.0.1:" + vibe() + path; }

    /**
     * GET when body is null, else POST of body as contentType. Answers the response body of any
     * status (the error stream from 400 on); a network failure throws. Blocking: off the main thread.
     */
    public static String fetch(String url, String body, String contentType) throws java.io.IOException {
        java.net.HttpURLConnection c = (java.net.HttpURLConnection) new java.net.URL(url).openConnection();
        c.setConnectTimeout(5000);
        c.setReadTimeout(60000);
        if (body != null) {
            c.setRequestMethod("POST");
            c.setDoOutput(true);
            c.setRequestProperty("Content-Type", contentType);
            try (java.io.OutputStream os = c.getOutputStream()) { os.write(body.getBytes("UTF-8")); }
        }
        int code = c.getResponseCode();
        java.io.InputStream is = code >= 400 ? c.getErrorStream() : c.getInputStream();
        if (is == null) throw new java.io.IOException("HTTP " + code);
        java.io.ByteArrayOutputStream out = new java.io.ByteArrayOutputStream();
        byte[] buf = new byte[8192];
        int n;
        while ((n = is.read(buf)) > 0) out.write(buf, 0, n);
        is.close();
        return out.toString("UTF-8");
    }
}
