package com.termux.assistant.user;

import android.app.Activity;
import android.content.Context;
import android.widget.Toast;

/**
 * LocalAccess — заглушка режима владельца.
 *
 * Режим владельца недоступен: все вызовы либо возвращают пустые значения,
 * либо ничего не делают, а коллбэки получают false.
 */
public class LocalAccess {

    public interface Cb {
        void onDone(boolean success);
    }

    /** Всегда false. */
    public static boolean isOwner(Context context) {
        return false;
    }

    public static String getToken(Context context) {
        // Empty, never null, so callers need no null check.
        return "";
    }

    /**
     * Token is ignored; nothing is stored, so isOwner stays false.
     */
    public static void activate(Context context, String token) {
        // no-op
    }

    public static void deactivate(Context context) {
        // no-op
    }

    /** Режим владельца недоступен: показывает сообщение и сообщает false. */
    public static void promptForToken(Activity activity, Cb callback) {
        Toast.makeText(activity, "Режим владельца недоступен", Toast.LENGTH_SHORT).show();
        // Optional callback runs synchronously, before this method returns.
        if (callback != null) callback.onDone(false);
    }

    /** Деактивировать нечего: коллбэк получает false. */
    public static void confirmDeactivate(Activity activity, Cb callback) {
        if (callback != null) callback.onDone(false);
    }
}
