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
}
