/*
 * Shows a prompt that floats over other apps: a title, a message and one button per string in a
 * JSON array. Tapping a button removes the prompt, then a new background thread sends the id, the
 * chosen label and an optional sha as query parameters to /answer through Ports.vibeUrl, and the
 * reply is ignored. A delayed close also runs after timeoutMs whether or not a button was tapped,
 * so close tolerates removing a view that is already gone.
 */
package com.termux.assistant.user;

import android.content.Context;
import android.graphics.PixelFormat;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import org.json.JSONArray;

import java.net.URLEncoder;

/**
 * Окно-вопрос поверх всех приложений: заголовок, текст и по кнопке на вариант. Выбор уходит
 * в VibeService (GET /answer), окно закрывается; по таймауту закрывается без ответа.
 */
public final class AskOverlay {
    private AskOverlay() {}

    public static void show(final Context ctx, final String id, final String title, final String text,
                            final String buttonsJson, final long timeoutMs, final String sha) {
        // Views and WindowManager calls have to run on the main looper, so the whole build is
        // posted there and show can be called from any thread.
        final Handler main = new Handler(Looper.getMainLooper());
        main.post(() -> {
            final WindowManager wm = (WindowManager) ctx.getSystemService(Context.WINDOW_SERVICE);
            final LinearLayout box = new LinearLayout(ctx);
            box.setOrientation(LinearLayout.VERTICAL);
            box.setBackgroundColor(0xF01E2227);
            box.setPadding(40, 30, 40, 30);
            TextView t = new TextView(ctx);
            t.setText(title);
            t.setTextSize(18);
            t.setTextColor(0xFFFFFFFF);
            box.addView(t);
            TextView m = new TextView(ctx);
            m.setText(text);
            m.setTextColor(0xFFDDDDDD);
            m.setPadding(0, 12, 0, 12);
            box.addView(m);
            // close can run twice, once from a button and again from the timeout, and the second
            // removeView throws, which is swallowed here.
            final Runnable close = () -> { try { wm.removeView(box); } catch (Throwable ignored) {} };
            try {
                // A null buttonsJson gives a prompt with no buttons. Malformed JSON ends the loop,
                // but the prompt is still shown with whatever buttons were already added.
                JSONArray a = new JSONArray(buttonsJson == null ? "[]" : buttonsJson);
                for (int i = 0; i < a.length(); i++) {
                    final String choice = a.optString(i);
                    Button b = new Button(ctx);
                    b.setText(choice);
                    b.setAllCaps(false);
                    b.setOnClickListener(v -> {
                        close.run();
                        // The request runs off the main thread, and any failure is dropped
                        // silently, so the server may never receive the choice.
                        new Thread(() -> {
                            try {
                                // Every value is URL-encoded and the sha parameter is left out
                                // when it is null; an id of "a b" is sent as "a+b".
                                String q = "/answer?id=" + URLEncoder.encode(id, "UTF-8")
                                        + "&choice=" + URLEncoder.encode(choice, "UTF-8")
                                        + (sha != null ? "&sha=" + URLEncoder.encode(sha, "UTF-8") : "");
                                Ports.fetch(Ports.vibeUrl(q), null, null);
                            } catch (Exception ignored) {}
                        }).start();
                    });
                    box.addView(b);
                }
            } catch (Exception ignored) {}
            // FLAG_NOT_TOUCH_MODAL lets touches outside the box reach the app underneath. The
            // overlay window type needs the draw-over-apps permission, without which addView
            // fails.
            WindowManager.LayoutParams lp = new WindowManager.LayoutParams(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.WRAP_CONTENT,
                    WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY,
                    WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL, PixelFormat.TRANSLUCENT);
            lp.gravity = Gravity.CENTER;
            wm.addView(box, lp);
            // This close stays scheduled even after a button tap; the later removal then throws
            // inside close and is ignored.
            main.postDelayed(close, timeoutMs);
        });
    }
}
