/*
 * Posts a single app-update notification under a fixed id, so a newer notice replaces the older
 * one and cancel() removes it. shouldShow and markShown keep the last announced version in shared
 * preferences so a caller can show each version once. notifyUpdate neither checks nor records that
 * version, so the caller must call shouldShow before it and markShown after it. On Android 8 and
 * later the notification channel is created the first time it is needed.
 */
package com.termux.assistant.user;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Build;

/**
 * Уведомления о доступных обновлениях приложения.
 */
public class UpdateNotifier {
    private static final String CHANNEL_ID = "updates_channel";
    private static final String CHANNEL_NAME = "Обновления";
    /**
     * Fixed id, so each notifyUpdate replaces the previous update notification and cancel removes
     * it.
     */
    private static final int NOTIFY_ID = 10001;
    private static final String PREFS = "backend_prefs";
    private static final String KEY_LAST_SHOWN = "last_shown_version";

    /**
     * Channels exist only from API 26, so it returns early below that and also skips creation when
     * the channel already exists.
     */
    public static void ensureChannel(android.content.Context ctx) {
        if (Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.O) return;
        NotificationManager nm = (NotificationManager) ctx.getSystemService(android.content.Context.NOTIFICATION_SERVICE);
        if (nm == null) return;
        if (nm.getNotificationChannel(CHANNEL_ID) != null) return;
        NotificationChannel ch = new NotificationChannel(CHANNEL_ID, CHANNEL_NAME,
                NotificationManager.IMPORTANCE_DEFAULT);
        ch.setDescription("Уведомления о новых версиях приложения");
        nm.createNotificationChannel(ch);
    }

    /** Нужно ли показать уведомление для этой версии (показываем один раз на версию). */
    public static boolean shouldShow(android.content.Context ctx, String version) {
        SharedPreferences sp = ctx.getSharedPreferences(PREFS, android.content.Context.MODE_PRIVATE);
        String last = sp.getString(KEY_LAST_SHOWN, "");
        // An empty stored value means nothing was recorded, so any non-empty version returns true;
        // a null version throws. Only equality is checked, so an older version string also counts
        // as new.
        return !version.equals(last);
    }

    public static void markShown(android.content.Context ctx, String version) {
        SharedPreferences sp = ctx.getSharedPreferences(PREFS, android.content.Context.MODE_PRIVATE);
        // apply() writes to disk asynchronously, while the in-memory preferences hold the new
        // value at once, so an immediate shouldShow already sees it.
        sp.edit().putString(KEY_LAST_SHOWN, version).apply();
    }

    /** Показать уведомление о наличии обновления. */
    public static void notifyUpdate(android.content.Context ctx, String version,
                                     String downloadUrl, boolean required) {
        try {
            ensureChannel(ctx);
            Intent intent;
            // No link, or a value starting with "/" (an in-app path), opens MainActivity with a
            // hub_action extra. Anything else is opened as a URI by whatever app handles it.
            if (downloadUrl == null || downloadUrl.startsWith("/")) {
                intent = new Intent(ctx, MainActivity.class);
                intent.putExtra("hub_action", "check_updates");
            } else {
                intent = new Intent(Intent.ACTION_VIEW, Uri.parse(downloadUrl));
            }
            // NEW_TASK is needed because ctx may be a non-Activity context such as a service.
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            // Request code 0 with UPDATE_CURRENT reuses the same PendingIntent and refreshes its
            // extras on each call; FLAG_IMMUTABLE gives the explicit mutability flag that newer
            // Android versions require.
            PendingIntent pi = PendingIntent.getActivity(ctx, 0, intent,
                    PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);

            Notification.Builder b;
            if (Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
                b = new Notification.Builder(ctx, CHANNEL_ID);
            } else {
                // Before API 26 the builder takes no channel.
                b = new Notification.Builder(ctx);
            }
            String title = required ? "Требуется обновление" : "Доступно обновление";
            String text = "Версия " + version + " уже вышла. Нажми, чтобы скачать.";

            b.setSmallIcon(android.R.drawable.stat_sys_download)
                    .setContentTitle(title)
                    .setContentText(text)
                    .setStyle(new Notification.BigTextStyle().bigText(text))
                    .setContentIntent(pi)
                    .setAutoCancel(true);
            if (required) {
                // A required update is ongoing so it cannot be swiped away, though auto-cancel
                // still clears it when tapped; the priority matters only below API 26, where
                // channels do not exist.
                b.setOngoing(true);
                b.setPriority(Notification.PRIORITY_HIGH);
            }

            NotificationManager nm = (NotificationManager) ctx.getSystemService(android.content.Context.NOTIFICATION_SERVICE);
            // notify posts or replaces the notification under the same id.
            if (nm != null) nm.notify(NOTIFY_ID, b.build());
        } catch (Throwable ignored) {
            // Best-effort — если уведомления невозможны, просто тихо.
        }
    }

    /** Убрать уведомление. */
    public static void cancel(android.content.Context ctx) {
        try {
            NotificationManager nm = (NotificationManager) ctx.getSystemService(android.content.Context.NOTIFICATION_SERVICE);
            if (nm != null) nm.cancel(NOTIFY_ID);
        } catch (Throwable ignored) {
        }
    }
}
