/*
 * Turns typed text into an mp3 by running edge-tts with a fixed Russian voice through
 * MainActivity.runTask, then plays the written file. The button stays disabled until the task
 * reports back. A single MediaPlayer field is reused, released before each new playback and on
 * destroy.
 */
package com.termux.assistant.user;

import android.app.Activity;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.io.File;

/** Озвучка: текст → mp3 через edge-tts в Termux, затем воспроизведение. */
public class TtsActivity extends Activity {
    /**
     * Output folder on shared storage; the result of mkdirs is not checked, so failing to create
     * it is not reported there.
     */
    static final String TTS_DIR = "/sdcard/ai-tasker-user/tts";
    private EditText input;
    private TextView status;
    private Button speak;
    private MediaPlayer player;

    @Override
    protected void onCreate(Bundle b) {
        Ui.applyTheme(this);
        super.onCreate(b);
        LinearLayout root = Ui.screen(this);
        root.addView(Ui.header(this, "Озвучка"));
        TextView sub = new TextView(this);
        sub.setText("Текст → голос (Edge TTS)");
        sub.setTextColor(Ui.color(this, R.attr.appTextSecondary));
        root.addView(sub);
        input = new EditText(this);
        input.setHint("Текст для озвучки");
        input.setMinLines(4);
        input.setTextColor(Ui.color(this, R.attr.appTextPrimary));
        input.setHintTextColor(Ui.color(this, R.attr.appTextSecondary));
        Ui.styleInput(input);
        root.addView(input);
        speak = new Button(this);
        Ui.styleBtn(speak, true);
        speak.setText("Озвучить");
        speak.setOnClickListener(v -> speak());
        root.addView(speak);
        status = new TextView(this);
        status.setTextColor(Ui.color(this, R.attr.appTextSecondary));
        root.addView(status);
    }

    private void speak() {
        String text = input.getText().toString().trim();
        if (text.isEmpty()) { ToastHelper.info(this, "Введи текст"); return; }
        new File(TTS_DIR).mkdirs();
        // A millisecond timestamp in the name gives each request its own file, so earlier
        // recordings are kept.
        final String file = TTS_DIR + "/tts-" + System.currentTimeMillis() + ".mp3";
        // The escaped text is placed inside double quotes in the command.
        String quoted = ExportChatActivity.shellEscape(text);
        speak.setEnabled(false);
        status.setText("⏳ Озвучиваю…");
        MainActivity.runTask("auto:edge-tts --voice ru-RU-SvetlanaNeural --text \"" + quoted + "\" --write-media " + file,
                (out, code, err) -> {
                    speak.setEnabled(true);
                    // A non-null err is shown as the server being unreachable, separately from a
                    // failed command.
                    if (err != null) { status.setText("Сервер недоступен: " + err); return; }
                    // A non-zero exit code shows the command's trimmed output instead of playing.
                    if (code != 0) { status.setText("❌ " + out.trim()); return; }
                    status.setText("▶ " + file);
                    play(file);
                });
    }

    private void play(String file) {
        try {
            // The previous player is released before a new one is created, so only one recording
            // plays at a time.
            if (player != null) player.release();
            player = new MediaPlayer();
            player.setDataSource(file);
            // prepare() loads the local file synchronously before start().
            player.prepare();
            player.start();
        } catch (Exception e) {
            ToastHelper.info(this, "Не могу воспроизвести: " + e.getMessage());
        }
    }

    @Override
    protected void onDestroy() {
        if (player != null) player.release();
        super.onDestroy();
    }
}
