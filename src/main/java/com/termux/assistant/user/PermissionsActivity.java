/*
 * Shows a scrollable screen of the system restrictions that stop the app from running in the
 * background, each with a status icon and a button that opens the matching settings screen or
 * permission prompt. onCreate builds the fixed header and an empty container kept in listBox.
 * onResume calls refresh, which clears that container and rebuilds every card from fresh checks,
 * so statuses update after the user comes back from settings. The check methods treat restrictions
 * that do not exist on the running API level as lifted, and report any thrown error as not lifted.
 */
package com.termux.assistant.user;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.PowerManager;
import android.provider.Settings;
import android.util.TypedValue;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

/**
 * Снятие ограничений.
 *
 * Иконка у каждого пункта:
 *   - зелёная ✓ (ic_check), если ограничение уже снято
 *   - красный ✕ (ic_x), если нет
 */
public class PermissionsActivity extends Activity {

    /**
     * Created in onCreate and refilled by refresh; onResume always follows onCreate, so it is set
     * before refresh reads it.
     */
    private LinearLayout listBox;

    /**
     * Converts density-independent pixels to pixels by multiplying by the screen density and
     * truncating toward zero; for example, 16 at density 2.75 gives 44.
     */
    private int dp(float v) { return (int) (v * getResources().getDisplayMetrics().density); }

    /**
     * Resolves a theme attribute, following references, and returns the raw data word, which is
     * the ARGB value when the attribute resolves to a color.
     */
    private int color(int attr) {
        TypedValue tv = new TypedValue();
        getTheme().resolveAttribute(attr, tv, true);
        return tv.data;
    }

    private interface Check { boolean ok(); }

    private void toast(String s) { ToastHelper.info(this, s); }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The theme is applied before super.onCreate so that every later color() lookup reads the
        // app's own theme attributes.
        Ui.applyTheme(this);
        super.onCreate(savedInstanceState);

        ScrollView scroll = new ScrollView(this);
        scroll.setBackgroundColor(color(R.attr.appBg));

        LinearLayout root = new LinearLayout(this);
        root.setOrientation(LinearLayout.VERTICAL);
        root.setPadding(dp(16), dp(20), dp(16), dp(28));
        scroll.addView(root);

        // Заголовок с кнопкой закрытия
        LinearLayout headerRow = new LinearLayout(this);
        headerRow.setOrientation(LinearLayout.HORIZONTAL);
        headerRow.setGravity(android.view.Gravity.CENTER_VERTICAL);
        TextView title = new TextView(this);
        title.setText("Снятие ограничений");
        title.setTextSize(22);
        title.setTextColor(color(R.attr.appTextPrimary));
        // Width 0 with weight 1 makes the title take all spare width, which pushes the close
        // button to the right edge.
        title.setLayoutParams(new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1));
        headerRow.addView(title);
        TextView closeBtn = new TextView(this);
        closeBtn.setText("X");
        closeBtn.setTextSize(22);
        closeBtn.setTextColor(color(R.attr.appTextPrimary));
        closeBtn.setPadding(dp(16), dp(8), dp(8), dp(8));
        closeBtn.setClickable(true);
        closeBtn.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) { finish(); }
        });
        headerRow.addView(closeBtn);
        root.addView(headerRow);

        // Описание
        TextView desc = new TextView(this);
        desc.setText("Приложение должно работать 24/7 в фоне. Пройди по пунктам и сними ограничения — иначе Android будет убивать сервисы.");
        desc.setTextSize(13);
        desc.setTextColor(color(R.attr.appTextSecondary));
        desc.setPadding(0, dp(12), 0, dp(16));
        root.addView(desc);

        listBox = new LinearLayout(this);
        listBox.setOrientation(LinearLayout.VERTICAL);
        root.addView(listBox);
        // Only the empty container is attached here; the cards appear when onResume calls refresh.
        setContentView(scroll);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Re-checking on every resume catches changes made in settings screens or permission
        // dialogs, because returning from them resumes this activity.
        refresh();
    }

    private void refresh() {
        // Clearing first keeps repeated resumes from stacking duplicate cards. Cards appear in
        // call order. The last two entries always pass false, so they always show the red cross
        // and the same button label, whatever the device state.
        listBox.removeAllViews();

        // Батарея
        addItem("Батарея", "Не оптимизировать энергопотребление", isBatteryOk(),
            "android.os.Build.VERSION.SDK_INT >= 23 && ((PowerManager)getSystemService(POWER_SERVICE))" +
            ".isIgnoringBatteryOptimizations(getPackageName())",
            new Runnable() { public void run() { openBattery(); } });

        // Overlay
        addItem("Оверлей", "Поверх других приложений (для WebView)",
            Settings.canDrawOverlays(this),
            "Settings.canDrawOverlays(this)",
            new Runnable() { public void run() { openOverlay(); } });

        // Install APK
        addItem("Установка APK", "Из неизвестных источников", canInstall(),
            "getPackageManager().canRequestPackageInstalls()",
            new Runnable() { public void run() { openInstall(); } });

        // Files
        addItem("Файлы", "Доступ ко всем файлам (Android 11+)", hasFiles(),
            "Environment.isExternalStorageManager()",
            new Runnable() { public void run() { openFiles(); } });

        // Notifications
        addItem("Уведомления", "Показывать уведомления (Android 13+)", hasNotif(),
            "POST_NOTIFICATIONS granted",
            new Runnable() { public void run() { openNotif(); } });

        // Audio
        addItem("Микрофон", "Для голосового ввода", hasAudio(),
            "RECORD_AUDIO granted",
            new Runnable() { public void run() { openAudio(); } });

        // Autostart (вендорские экраны автозапуска)
        addItem("Автозапуск (ColorOS)",
            "Разрешить автозапуск в настройках Realme",
            false,
            "специфично для вендора",
            new Runnable() { public void run() { openAutostart(); } });

        // Lock in recents (Realme-specific feature)
        addItem("Блокировка в недавних",
            "Зафиксировать приложение (Realme)",
            false,
            "специфично для вендора",
            new Runnable() { public void run() {
                // This entry opens no screen; it only shows manual instructions.
                toast("Открой недавние задачи, найди Termux Assistant AI, тапни ⋮ → Заблокировать");
            } });
    }

    /**
     * Builds one card (name with status icon, description, action button) and appends it to
     * listBox; granted chooses the icon, the name color and the button label, while the action
     * stays the same either way.
     */
    private void addItem(String name, String desc, boolean granted, String checkMsg, final Runnable action) {
        LinearLayout item = new LinearLayout(this);
        item.setOrientation(LinearLayout.VERTICAL);
        item.setPadding(dp(16), dp(12), dp(16), dp(12));
        item.setBackgroundColor(color(R.attr.appBgCard));
        LinearLayout.LayoutParams itemLp = new LinearLayout.LayoutParams(
            LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        // Puts 10dp of space below each card so that stacked cards do not touch.
        itemLp.bottomMargin = dp(10);
        item.setLayoutParams(itemLp);

        // Заголовок со статусом
        TextView nameView = new TextView(this);
        nameView.setText(name);
        // Drawable для статуса (✓ зелёный или ✕ красный)
        int drawRes = granted ? R.drawable.ic_check : R.drawable.ic_x;
        // The status drawable sits to the left of the name at its intrinsic size, and the next
        // line sets an 8dp gap between them.
        nameView.setCompoundDrawablesWithIntrinsicBounds(drawRes, 0, 0, 0);
        nameView.setCompoundDrawablePadding(dp(8));
        nameView.setTextSize(15);
        // Fixed opaque colors, independent of the theme: green when granted, red otherwise.
        nameView.setTextColor(granted ? 0xFF4CAF50 : 0xFFE5484D);
        item.addView(nameView);

        // Описание
        TextView descView = new TextView(this);
        descView.setText(desc);
        descView.setTextSize(12);
        descView.setTextColor(color(R.attr.appTextSecondary));
        descView.setPadding(0, dp(4), 0, dp(10));
        item.addView(descView);

        // Кнопка действия
        Button btn = new Button(this);
        Ui.styleBtn(btn, false);
        btn.setText(granted ? "Открыть настройки" : "Снять ограничение");
        btn.setTextSize(13);
        btn.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) { action.run(); }
        });
        item.addView(btn);

        listBox.addView(item);
    }

    // ===== Checks =====
    private boolean isBatteryOk() {
        // Catching Throwable rather than Exception also turns errors such as a missing method into
        // "not granted".
        try {
            PowerManager pm = (PowerManager) getSystemService(POWER_SERVICE);
            // A null PowerManager counts as not exempt.
            return pm != null && pm.isIgnoringBatteryOptimizations(getPackageName());
        } catch (Throwable t) { return false; }
    }

    private boolean canInstall() {
        // Before API 26 there is no per-app permission to install unknown apps, so the item counts
        // as lifted.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return true;
        try { return getPackageManager().canRequestPackageInstalls(); }
        catch (Throwable t) { return false; }
    }

    private boolean hasFiles() {
        // Before API 30 there is no all-files-access permission, so the item counts as lifted.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.R) return true;
        try { return Environment.isExternalStorageManager(); }
        catch (Throwable t) { return false; }
    }

    private boolean hasNotif() {
        // Before API 33 posting notifications needs no runtime permission, so the item counts as
        // lifted.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU) return true;
        try { return checkSelfPermission("android.permission.POST_NOTIFICATIONS")
                == android.content.pm.PackageManager.PERMISSION_GRANTED; }
        catch (Throwable t) { return false; }
    }

    private boolean hasAudio() {
        // No version guard here; any failure of the permission query reads as not granted.
        try { return checkSelfPermission("android.permission.RECORD_AUDIO")
                == android.content.pm.PackageManager.PERMISSION_GRANTED; }
        catch (Throwable t) { return false; }
    }

    // ===== Actions =====
    private void openBattery() {
        try {
            // Asks for this package's exemption directly; if that intent cannot be started, the
            // catch opens the general exemption list, and if that also fails, a toast shows the
            // error message.
            Intent i = new Intent(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS);
            i.setData(Uri.parse("package:" + getPackageName()));
            startActivity(i);
        } catch (Throwable t) {
            try { startActivity(new Intent(Settings.ACTION_IGNORE_BATTERY_OPTIMIZATION_SETTINGS)); }
            catch (Throwable tt) { toast("Не могу открыть: " + tt.getMessage()); }
        }
    }

    private void openOverlay() {
        try {
            // The "package:" URI points the settings screen at this app's own entry; the next two
            // methods use the same pattern.
            startActivity(new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION,
                Uri.parse("package:" + getPackageName())));
        } catch (Throwable t) { toast("Ошибка: " + t.getMessage()); }
    }

    private void openInstall() {
        try {
            startActivity(new Intent(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES,
                Uri.parse("package:" + getPackageName())));
        } catch (Throwable t) { toast("Ошибка: " + t.getMessage()); }
    }

    private void openFiles() {
        try {
            startActivity(new Intent(Settings.ACTION_MANAGE_APP_ALL_FILES_ACCESS_PERMISSION,
                Uri.parse("package:" + getPackageName())));
        } catch (Throwable t) { toast("Ошибка: " + t.getMessage()); }
    }

    private void openNotif() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            // On API 33 and later this shows the runtime prompt (request code 4001); the result is
            // picked up by refresh on the next resume. On earlier levels it opens the app's
            // notification settings instead.
            requestPermissions(new String[]{"android.permission.POST_NOTIFICATIONS"}, 4001);
        } else {
            try {
                Intent i = new Intent(Settings.ACTION_APP_NOTIFICATION_SETTINGS);
                i.putExtra(Settings.EXTRA_APP_PACKAGE, getPackageName());
                startActivity(i);
            } catch (Throwable t) { toast("Ошибка: " + t.getMessage()); }
        }
    }

    private void openAudio() {
        // Shows the runtime microphone prompt with request code 4002; the new state appears when
        // refresh runs on resume.
        requestPermissions(new String[]{"android.permission.RECORD_AUDIO"}, 4002);
    }

    private void openAutostart() {
        // Package and activity pairs of vendor autostart screens, tried in order until one starts.
        String[][] intents = {
            {"com.coloros.safecenter", "com.coloros.safecenter.permission.startup.StartupAppListActivity"},
            {"com.coloros.safecenter", "com.coloros.safecenter.startupapp.StartupAppListActivity"},
            {"com.oppo.safe", "com.oppo.safe.permission.startup.StartupAppListActivity"},
            {"com.iqoo.secure", "com.iqoo.secure.ui.phoneoptimize.AddWhiteListActivity"},
            {"com.iqoo.secure", "com.iqoo.secure.ui.phoneoptimize.BgStartUpManager"},
            {"com.vivo.permissionmanager", "com.vivo.permissionmanager.activity.BgStartUpManagerActivity"},
            {"com.samsung.android.lool", "com.samsung.android.lool.activity.SleepingAppsActivity"},
            {"com.miui.permcenter", "com.miui.permcenter.autostart.AutoStartManagementActivity"},
            {"com.huawei.systemmanager", "com.huawei.systemmanager.startupmgr.ui.StartupNormalAppListActivity"},
            {"com.transsion.phonemaster", "com.transsion.phonemaster.activities.PowerBootActivity"}
        };
        for (String[] pair : intents) {
            try {
                Intent i = new Intent();
                i.setClassName(pair[0], pair[1]);
                // Starts the screen in a new task, since it belongs to another package.
                i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(i);
                // Stops at the first pair that starts; a missing or inaccessible component throws,
                // and the catch moves on to the next pair.
                return;
            } catch (Throwable t) { /* try next */ }
        }
        // Последний резерв — App Info
        try {
            // Reached only when no pair could start; opens this app's details screen and then
            // tells the user to find the autostart section by hand.
            startActivity(new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                Uri.parse("package:" + getPackageName())));
            toast("Открой вручную раздел Автозапуск / Разрешения");
        } catch (Throwable t) { toast("Ошибка: " + t.getMessage()); }
    }
}
