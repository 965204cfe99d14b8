/*
 * Runs a touch lock as a service: while it exists, a full-screen translucent overlay window
 * swallows touches, and a long press on its one button clears the stored flag and stops the
 * service. The window is added in onCreate and removed in onDestroy. setRunning only records
 * touch_lock_on in app_prefs, and start and stop only start and stop the service, so callers keep
 * the flag and the service in step.
 */
package com.termux.assistant.user;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.graphics.PixelFormat;
import android.os.IBinder;
import android.view.Gravity;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.TextView;

/**
 * Блокировка экрана: пока сервис работает, полноэкранный оверлей поглощает все касания.
 * Снять блокировку — долгим нажатием на «Разблокировать».
 */
public class TouchLockService extends Service {
    private FrameLayout overlay;

    public static void setRunning(Context ctx, boolean on) {
        ctx.getSharedPreferences("app_prefs", Context.MODE_PRIVATE).edit().putBoolean("touch_lock_on", on).apply();
    }

    public static void start(Context ctx) { ctx.startService(new Intent(ctx, TouchLockService.class)); }

    public static void stop(Context ctx) { ctx.stopService(new Intent(ctx, TouchLockService.class)); }

    @Override public IBinder onBind(Intent intent) { return null; }

    @Override
    public void onCreate() {
        super.onCreate();
        overlay = new FrameLayout(this);
        overlay.setBackgroundColor(0x33000000);
        overlay.setClickable(true);
        // The listener consumes touches that reach the overlay itself; the unlock text is
        // long-clickable, so touches on it are handled there first.
        overlay.setOnTouchListener((v, e) -> true);
        TextView unlock = new TextView(this);
        unlock.setText("Разблокировать");
        unlock.setTextColor(0xFFFFFFFF);
        unlock.setBackgroundColor(0xCC0E7490);
        unlock.setPadding(30, 20, 30, 20);
        // A long press rather than a tap is needed to unlock.
        unlock.setOnLongClickListener(v -> {
            setRunning(this, false);
            stopSelf();
            return true;
        });
        FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT, Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL);
        lp.bottomMargin = 80;
        overlay.addView(unlock, lp);
        // TYPE_APPLICATION_OVERLAY requires the draw-over-other-apps permission;
        // FLAG_NOT_FOCUSABLE leaves key input to the windows behind.
        WindowManager.LayoutParams wlp = new WindowManager.LayoutParams(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.MATCH_PARENT,
                WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY,
                WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE, PixelFormat.TRANSLUCENT);
        ((WindowManager) getSystemService(WINDOW_SERVICE)).addView(overlay, wlp);
    }

    @Override
    public void onDestroy() {
        // Errors are ignored, for example when the overlay was never added because addView failed.
        try { ((WindowManager) getSystemService(WINDOW_SERVICE)).removeView(overlay); } catch (Throwable ignored) {}
        super.onDestroy();
    }
}
