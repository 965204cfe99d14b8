/*
 * Robolectric tests cover the tool screens and services: TaskItem's status and duration labels,
 * the history screen against a fake task server, building the text-to-speech task, the docs
 * viewer, the theme setting, the dependency check and the touch lock overlay. Screens that talk to
 * the server are checked through the request lines FakeServer records, each written as the path, a
 * space and the body. Tests that start threads or network calls poll with FakeServer.until until
 * the UI or the request list catches up.
 */
package com.termux.assistant.user;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.ClipboardManager;
import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Issue «Tool screens and services»: history, TTS, docs, settings, dependencies, touch lock. */
@RunWith(RobolectricTestRunner.class)
public class ToolsTest {
    private final Application app = RuntimeEnvironment.getApplication();

    /**
     * Builds a TaskItem from the JSON shape that history entries use. exit_code is always 2, and
     * the error label shows that value.
     */
    private static TaskItem item(String status, long started, long finished) throws Exception {
        return new TaskItem(new JSONObject().put("id", "1").put("task", "auto:ls").put("status", status)
                .put("output", "").put("exit_code", 2).put("started", started).put("finished", finished));
    }

    @Test
    public void taskItemLabelsEachStatusAndDuration() throws Exception {
        TaskItem running = item("running", 1000, 0);
        assertEquals("⏳ Выполняется", running.statusLabel());
        // A running task has finished set to 0, so its duration label is empty.
        assertEquals("", running.durationLabel());
        assertEquals("✅ Успешно", item("success", 1000, 1450).statusLabel());
        TaskItem failed = item("error", 1000, 2000);
        assertEquals("❌ Ошибка (код 2)", failed.statusLabel());
        assertTrue(failed.statusColor() != running.statusColor() && failed.statusColor() != item("success", 0, 0).statusColor());
        // Durations under a second print in ms. Under a minute they print in seconds with one
        // decimal, so 2500 ms gives 2.5 с. Longer ones print minutes plus whole seconds, so 125000
        // ms gives 2 мин 5 с.
        assertEquals("450 мс", item("success", 1000, 1450).durationLabel());
        assertEquals("2.5 с", item("success", 1000, 3500).durationLabel());
        assertEquals("2 мин 5 с", item("success", 1000, 126000).durationLabel());
        // finished 0 gives an empty duration label even when the status is success.
        assertEquals("", item("success", 5000, 0).durationLabel());
    }

    /**
     * Two tasks, newest first. The list shows the first task as pwd without its auto: prefix, as
     * the assertions below require.
     */
    private static final String HISTORY = "{\"tasks\":[{\"id\":\"b\",\"task\":\"auto:pwd\",\"status\":\"success\",\"output\":\"/home\",\"exit_code\":0,\"started\":2000,\"finished\":2100},"
            + "{\"id\":\"a\",\"task\":\"auto:false\",\"status\":\"error\",\"output\":\"\",\"exit_code\":1,\"started\":1000,\"finished\":1100}]}";

    @Test
    public void historyListsTasksAndTheirDialogCopiesRerunsAndDeletes() throws Exception {
        // With no server on the task port, the list's empty view says the server is unreachable.
        Activity h = Robolectric.buildActivity(HistoryActivity.class).setup().get();
        TextView empty = h.findViewById(R.id.history_empty);
        FakeServer.until(() -> empty.getVisibility() == View.VISIBLE);
        assertTrue(empty.getText().toString().startsWith("Сервер задач недоступен"));
        // Answers /history with HISTORY and every other path with ok, so copy, rerun and delete
        // can be checked by the requests they leave behind.
        try (FakeServer s = new FakeServer(Ports.server(), (p, b) -> new Object[]{200, p.equals("/history") ? HISTORY : "{\"ok\":true}"})) {
            ActivityController<HistoryActivity> c = Robolectric.buildActivity(HistoryActivity.class).setup();
            ListView list = c.get().findViewById(R.id.list_history);
            FakeServer.until(() -> list.getAdapter().getCount() == 2);
            assertEquals("2 задач", ((TextView) c.get().findViewById(R.id.count_label)).getText().toString());
            View first = list.getAdapter().getView(0, null, list);
            assertEquals("pwd", ((TextView) first.findViewById(R.id.item_task)).getText().toString());
            assertEquals("✅ Успешно", ((TextView) first.findViewById(R.id.item_status)).getText().toString());

            list.performItemClick(first, 0, 0);
            AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
            d.findViewById(R.id.dlg_copy).performClick();
            // Copy puts the task's output on the clipboard.
            assertEquals("/home", ((ClipboardManager) app.getSystemService(Context.CLIPBOARD_SERVICE)).getPrimaryClip().getItemAt(0).getText().toString());
            // Rerun posts the original task text to /task again.
            d.findViewById(R.id.dlg_retry).performClick();
            FakeServer.until(() -> s.requests.contains("/task {\"task\":\"auto:pwd\"}"));
            // Reuses the first row's view but passes position 1, so the dialog is chosen by
            // position and deletes task a.
            list.performItemClick(first, 1, 1);
            ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.dlg_delete).performClick();
            FakeServer.until(() -> s.requests.contains("/history/delete {\"id\":\"a\"}"));
            // Delete-all asks for confirmation before posting /history/clear.
            c.get().findViewById(R.id.btn_delete_all).performClick();
            ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
            ShadowLooper.idleMainLooper();
            FakeServer.until(() -> s.requests.contains("/history/clear {}"));
        }
    }

    /**
     * Depth-first list of a view followed by all its descendants.
     */
    private static List<View> all(View v, List<View> out) {
        out.add(v);
        if (v instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) all(((ViewGroup) v).getChildAt(i), out);
        return out;
    }

    @Test
    public void ttsRunsEdgeTtsQuotedAndShowsTheFile() throws Exception {
        Activity t = Robolectric.buildActivity(TtsActivity.class).setup().get();
        AppStartTest.find(t, "Озвучить").performClick();
        assertEquals("Введи текст", ShadowToast.getTextOfLatestToast());
        // A dollar sign and double quotes in the text exercise the shell quoting of the edge-tts
        // command.
        for (View v : all(t.getWindow().getDecorView(), new ArrayList<>())) if (v instanceof EditText) ((EditText) v).setText("Цена $5 \"ок\"");
        try (FakeServer s = FakeServer.tasks("", 0)) {
            AppStartTest.find(t, "Озвучить").performClick();
            FakeServer.until(() -> s.requests.size() == 1 && ExportAndHabrTest.hasText(t, "▶ " + s.lastTaskFile()));
            // The text is wrapped in double quotes with $ and " escaped by backslashes. The output
            // file name carries a number, matched by \d+.
            assertTrue(s.lastTask(), s.lastTask().matches("auto:edge-tts --voice ru-RU-SvetlanaNeural --text "
                    + java.util.regex.Pattern.quote("\"Цена \\$5 \\\"ок\\\"\"") + " --write-media /sdcard/ai-tasker-user/tts/tts-\\d+\\.mp3"));
        }
        // A task that fails with exit code 127 shows its output after a cross mark.
        try (FakeServer s = FakeServer.tasks("edge-tts: not found", 127)) {
            AppStartTest.find(t, "Озвучить").performClick();
            FakeServer.until(() -> ExportAndHabrTest.hasText(t, "❌ edge-tts: not found"));
        }
    }

    @Test
    public void docsListEveryDocAndOpenItsWholeText() {
        DocsActivity d = Robolectric.buildActivity(DocsActivity.class).setup().get();
        // Each doc's first line is its entry in the list, and opening it shows the whole text.
        // Back returns to the list without finishing the activity, and the doc's second line is
        // visible there.
        for (int res : DocsActivity.DOCS) {
            String[] lines = d.read(res).split("\n");
            assertTrue(lines.length > 2);
            AppStartTest.tap(AppStartTest.find(d, lines[0]));
            assertTrue(ExportAndHabrTest.hasText(d, d.read(res)));
            d.onBackPressed();
            assertFalse(d.isFinishing());
            AppStartTest.find(d, lines[1]);
        }
    }

    @Test
    public void settingsWriteTheThemeAndOwnerModeStaysUnavailable() {
        Activity s = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        // The theme choice is saved to app_prefs, and a new settings screen marks it with a check.
        AppStartTest.find(s, "Тёмная").performClick();
        assertEquals("dark", app.getSharedPreferences("app_prefs", 0).getString("theme", ""));
        // Owner mode only shows a toast, and LocalAccess still reports that the user is not the
        // owner.
        AppStartTest.find(s, "Режим владельца").performClick();
        assertEquals("Режим владельца недоступен", ShadowToast.getTextOfLatestToast());
        assertFalse(LocalAccess.isOwner(s));
        Activity again = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        AppStartTest.find(again, "✓ Тёмная");
    }

    @Test
    public void dependencyCheckRunsOneTaskAndShowsTheWholeReport() throws Exception {
        Activity hub = Robolectric.buildActivity(HubActivity.class).setup().get();
        try (FakeServer s = FakeServer.tasks("✓ python3\n✗ adb → pkg install -y android-tools\n", 0)) {
            // checkAll runs on a separate thread. The test polls until that thread ends and a
            // dialog exists.
            Thread t = new Thread(() -> DependencyChecker.checkAll(hub));
            t.start();
            FakeServer.until(() -> !t.isAlive() && ShadowAlertDialog.getLatestAlertDialog() != null);
            // The report is a heading followed by the task output with its trailing newline
            // removed.
            assertEquals("Зависимости:\n✓ python3\n✗ adb → pkg install -y android-tools", report());
            String task = s.lastTask();
            // All tools are checked in that single task, so each listed token must appear in its
            // text.
            for (String tool : new String[]{"python3:python", "termux-wake-lock:termux-api", "chromium", "adb:android-tools", "pip install edge-tts"}) {
                assertTrue(tool, task.contains(tool));
            }
        }
        // Once the fake server is closed, the same check reports the server as unreachable.
        Thread t = new Thread(() -> DependencyChecker.checkAll(hub));
        t.start();
        FakeServer.until(() -> !t.isAlive() && report().startsWith("Сервер недоступен"));
    }

    private static String report() {
        // String.valueOf turns a missing message into "null" instead of throwing, so the polling
        // check above keeps going.
        return String.valueOf(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
    }

    @Test
    public void touchLockOverlaySwallowsTouchesUntilLongPress() {
        // Sets the running flag first. The long press below must clear touch_lock_on again.
        TouchLockService.setRunning(app, true);
        ServiceController<TouchLockService> c = Robolectric.buildService(TouchLockService.class).create();
        // The overlay is read by reflection from the service's overlay field.
        android.widget.FrameLayout overlay = ReflectionHelpers.getField(c.get(), "overlay");
        assertTrue(overlay.isAttachedToWindow());
        // The overlay consumes a plain touch, which is what blocks input beneath it.
        assertTrue(overlay.dispatchTouchEvent(android.view.MotionEvent.obtain(0, 0, android.view.MotionEvent.ACTION_DOWN, 10, 10, 0)));
        TextView unlock = (TextView) overlay.getChildAt(0);
        assertEquals("Разблокировать", unlock.getText().toString());
        // Only a long press unlocks: it clears touch_lock_on and stops the service itself.
        // Destroying the service then detaches the overlay window.
        unlock.performLongClick();
        assertFalse(app.getSharedPreferences("app_prefs", 0).getBoolean("touch_lock_on", true));
        assertTrue(shadowOf(c.get()).isStoppedBySelf());
        c.destroy();
        assertFalse(overlay.isAttachedToWindow());
    }
}
