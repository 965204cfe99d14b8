/*
 * Shows text as a short toast; the private constructor keeps the class static-only.
 */
package com.termux.assistant.user;

import android.content.Context;
import android.widget.Toast;

/** Короткие всплывающие сообщения. */
public final class ToastHelper {
    private ToastHelper() {}

    public static void info(Context ctx, String text) {
        Toast.makeText(ctx, text, Toast.LENGTH_SHORT).show();
    }
}
