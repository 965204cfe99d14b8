/*
 * Robolectric tests for startup and the first screens. They cover the launcher sending the user to
 * the setup wizard until its app_prefs flags are set, the wizard's step lines and deploy command,
 * the hub's tiles, back handling and theme switch, the permissions rows, and the content provider
 * that serves files by path. Tests locate views by their exact visible text through texts and
 * find, tap them, then check started activities and services, stored preferences, toasts and view
 * state. Results produced on worker threads are awaited with FakeServer.until, which idles the
 * main looper until a condition holds.
 */
package com.termux.assistant.user;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.ContentResolver;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileWriter;
import java.io.InputStream;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Issue «Build the app»: the start, the wizard, the hub, the permissions screen, the provider. */
@RunWith(RobolectricTestRunner.class)
public class AppStartTest {
    /**
     * Robolectric's application for the running test. Its shadow records started activities and
     * services, and its app_prefs preferences carry the flags the screens read at creation.
     */
    private final Application app = RuntimeEnvironment.getApplication();

    /**
     * Walks the tree depth first in child order and collects each shown TextView. Index 0 of the
     * result is therefore the first visible text in layout order. EditTexts and buttons are
     * included because they are TextView subclasses, and a hidden subtree adds nothing since
     * isShown is false for everything under it.
     */
    static List<TextView> texts(View v, List<TextView> out) {
        if (v instanceof TextView && v.isShown()) out.add((TextView) v);
        if (v instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) texts(((ViewGroup) v).getChildAt(i), out);
        return out;
    }

    /**
     * Returns the first shown TextView whose whole text equals the argument exactly, so a label
     * that appears twice resolves to the earlier one in layout order. A missing label fails the
     * test with the text in the message.
     */
    static TextView find(Activity a, String text) {
        for (TextView t : texts(a.getWindow().getDecorView(), new ArrayList<>())) if (t.getText().toString().equals(text)) return t;
        throw new AssertionError("no view «" + text + "»");
    }

    /** Taps a view or, for a tile's label, the clickable tile around it. */
    static void tap(View v) {
        while (!v.isClickable()) v = (View) v.getParent();
        // The walk up stops at the first clickable ancestor, so a tile's label reaches the tile
        // itself; labels passed here need a clickable view around them.
        v.performClick();
    }

    /**
     * Without the welcome_done and onboarding_done flags the launcher finishes at once and starts
     * the wizard. With both set it stays open, loads the chat page into its web view, and its menu
     * button starts the hub.
     */
    @Test
    public void launcherOpensWizardFirstThenChat() {
        Activity first = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertTrue(first.isFinishing());
        Intent next = shadowOf(app).getNextStartedActivity();
        assertEquals(WelcomeActivity.class.getName(), next.getComponent().getClassName());

        // apply() updates the in-memory preferences at once, so the activity built on the next
        // line already reads both flags.
        app.getSharedPreferences("app_prefs", 0).edit().putBoolean("welcome_done", true).putBoolean("onboarding_done", true).apply();
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertFalse(main.isFinishing());
        assertEquals("https://chat.deepseek.com/", shadowOf((android.webkit.WebView) main.findViewById(R.id.ds_webview)).getLastLoadedUrl());
        main.findViewById(R.id.btn_menu).performClick();
        assertEquals(HubActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void wizardShowsEachStepStatusAndCounter() {
        // Only env_deployed is set, so the environment line must read V with color 0xFF4CAF50,
        // while the first step, lacking its own condition, reads X with 0xFFE5484D.
        app.getSharedPreferences("app_prefs", 0).edit().putBoolean("env_deployed", true).apply();
        WelcomeActivity w = Robolectric.buildActivity(WelcomeActivity.class).setup().get();
        TextView termux = w.findViewById(R.id.step_termux_status);
        assertEquals("X Termux", termux.getText().toString());
        assertEquals(0xFFE5484D, termux.getCurrentTextColor());
        TextView env = w.findViewById(R.id.step_env_status);
        assertEquals("V Окружение", env.getText().toString());
        assertEquals(0xFF4CAF50, env.getCurrentTextColor());
        TextView counter = w.findViewById(R.id.wizard_step_counter);
        // The step counter is filled in asynchronously, so the looper is idled until it reads step
        // 2 of 6.
        FakeServer.until(() -> counter.getText().toString().equals("Шаг 2 из 6"));
        for (int id : new int[]{R.id.step_api_status, R.id.step_boot_status, R.id.step_permissions_status}) {
            assertTrue(((TextView) w.findViewById(id)).getText().toString().startsWith("X "));
        }
        // Skipping stores welcome_done and opens the chat screen even though three steps still
        // show X.
        find(w, "Пропустить").performClick();
        assertTrue(app.getSharedPreferences("app_prefs", 0).getBoolean("welcome_done", false));
        assertEquals(MainActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void deployRunsInTermuxAndReportsThisRunsLog() throws Exception {
        // A leftover log holding an error line. The deploy must delete it before sending its
        // command, so the file count it later reports comes from this run alone.
        File log = new File("/sdcard/ai-tasker-user/deploy.log");
        log.getParentFile().mkdirs();
        try (FileWriter w = new FileWriter(log)) { w.write("ERROR:no_sdcard_access\n"); }
        WelcomeActivity w = Robolectric.buildActivity(WelcomeActivity.class).setup().get();
        find(w, "Развернуть окружение").performClick();
        // The command is sent off the main thread, so the looper is idled until a started service
        // is recorded.
        FakeServer.until(() -> shadowOf(app).peekNextStartedService() != null);
        Intent run = shadowOf(app).getNextStartedService();
        // The deploy goes out as a RUN_COMMAND intent whose argument array is handed to bash below
        // as its argument list.
        assertEquals("com.termux.RUN_COMMAND", run.getAction());
        assertFalse(log.exists());
        // Termux's part: bash runs the command with HOME in a folder of its own.
        File home = new File(app.getCacheDir(), "termux-home");
        home.mkdirs();
        List<String> cmd = new ArrayList<>(List.of("/bin/bash"));
        cmd.addAll(List.of(run.getStringArrayExtra("com.termux.RUN_COMMAND_ARGUMENTS")));
        // The script runs on the host with a /bin/bash, with HOME pointed at a cache folder so
        // everything it installs lands there.
        ProcessBuilder pb = new ProcessBuilder(cmd).directory(home);
        pb.environment().put("HOME", home.getPath());
        // waitFor blocks until the script exits. The screen then notices the outcome by itself and
        // toasts the number of deployed files, four in this case.
        pb.start().waitFor();
        FakeServer.until(() -> "Развёрнуто файлов: 4".equals(org.robolectric.shadows.ShadowToast.getTextOfLatestToast()));
        // Among the deployed files, the server script under $HOME/bin must carry the executable
        // bit.
        assertTrue(new File(home, "bin/ai-tasker-server-user").canExecute());
    }

    @Test
    public void hubTilesOpenSectionsBackReturnsAndThemeTileRecreates() {
        HubActivity hub = Robolectric.buildActivity(HubActivity.class).setup().get();
        // A section tile replaces the hub's content in place instead of starting an activity, so
        // the first shown text becomes the section's title.
        tap(find(hub, "AI-инструменты"));
        assertEquals("AI-инструменты", texts(hub.getWindow().getDecorView(), new ArrayList<>()).get(0).getText().toString());
        tap(find(hub, "История"));
        assertEquals(HistoryActivity.class.getName(), shadowOf(hub).getNextStartedActivity().getComponent().getClassName());
        // Back from a section returns to the hub's main grid rather than finishing the activity.
        hub.onBackPressed();
        assertFalse(hub.isFinishing());
        assertEquals("Центр управления", texts(hub.getWindow().getDecorView(), new ArrayList<>()).get(0).getText().toString());

        // The background color before the switch picks the target theme: if it equals 0xFFF6F7F9
        // the test taps the dark choice and expects "dark" stored, otherwise light and "light".
        int before = Ui.color(hub, R.attr.appBg);
        tap(find(hub, "Настройки"));
        tap(find(hub, before == 0xFFF6F7F9 ? "Тёмная" : "Светлая"));
        assertEquals(before == 0xFFF6F7F9 ? "dark" : "light", app.getSharedPreferences("app_prefs", 0).getString("theme", ""));
        // A freshly built hub reads the stored theme, so its background must differ from the one
        // measured before the switch.
        HubActivity again = Robolectric.buildActivity(HubActivity.class).setup().get();
        assertNotEquals(before, Ui.color(again, R.attr.appBg));
    }

    @Test
    public void permissionRowsFollowTheRealChecks() {
        // Only RECORD_AUDIO is granted, so only the microphone row gets 0xFF4CAF50, while overlay
        // and autostart keep 0xFFE5484D.
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO);
        Activity p = Robolectric.buildActivity(PermissionsActivity.class).setup().get();
        assertEquals(0xFF4CAF50, find(p, "Микрофон").getCurrentTextColor());
        assertEquals(0xFFE5484D, find(p, "Оверлей").getCurrentTextColor());
        assertEquals(0xFFE5484D, find(p, "Автозапуск (ColorOS)").getCurrentTextColor());
    }

    @Test
    public void providerOpensAFileByItsEncodedPath() throws Exception {
        // The name has Cyrillic letters, a space and a plus. URLEncoder turns the space into + and
        // the plus into %2B, so the file opens only if the provider maps both back correctly.
        File f = new File(app.getCacheDir(), "чат 1+2.md");
        try (FileWriter w = new FileWriter(f)) { w.write("# hello"); }
        Robolectric.setupContentProvider(ApkProvider.class, "com.termux.assistant.user.apk");
        ContentResolver cr = app.getContentResolver();
        // The provider takes the whole absolute path, encoded, as the segment after /apk/ and
        // opens the file it names.
        Uri uri = Uri.parse("content://com.termux.assistant.user.apk/apk/" + URLEncoder.encode(f.getAbsolutePath(), "UTF-8"));
        try (InputStream in = cr.openInputStream(uri)) { assertEquals("# hello", new String(in.readAllBytes(), "UTF-8")); }
        // The MIME type follows the extension: .md gives text/markdown and .apk gives the
        // package-archive type, even for a path where no file exists.
        assertEquals("text/markdown", cr.getType(uri));
        Uri apk = Uri.parse("content://com.termux.assistant.user.apk/apk/" + Uri.encode("/x/a.apk"));
        assertEquals("application/vnd.android.package-archive", cr.getType(apk));
        // A path with no file behind it must raise FileNotFoundException instead of returning a
        // stream.
        try { cr.openInputStream(apk); throw new AssertionError("opened a missing file"); }
        catch (java.io.FileNotFoundException expected) { }
    }
}
