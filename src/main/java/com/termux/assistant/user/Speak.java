/*
 * Plays a voice prompt by key, preferring a bundled raw resource voice_<key> and falling back to
 * speaking text with the platform TextToSpeech engine. All state is static and shared app-wide:
 * init must run first, and speech is dropped until onInit reports success with Russian accepted.
 * One MediaPlayer is kept; a new clip stops the previous clip and any speech, and shutdown
 * releases both and allows init to run again.
 */
package com.termux.assistant.user;

import android.content.Context;
import android.media.MediaPlayer;
import android.speech.tts.TextToSpeech;
import android.util.Log;

import java.io.FileWriter;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Speak — единая точка озвучки.
 *
 * say() — проверяет наличие mp3 в res/raw/voice_<key> и играет;
 * если нет — fallback на системный TTS по тексту.
 */
public class Speak {
    private static final String TAG = "Speak";

    private static TextToSpeech tts;
    /**
     * ttsReady turns true only later in onInit, so say calls made before that skip speech; ttsInit
     * stops a second engine from being created.
     */
    private static boolean ttsReady = false;
    private static boolean ttsInit = false;
    /**
     * The clip now playing, or null after completion, stop or a failed create.
     */
    private static MediaPlayer mp;

    public static void init(Context ctx) {
        // Does nothing until shutdown resets the flag; the engine gets the application context
        // rather than the caller's.
        if (ttsInit) return;
        ttsInit = true;
        tts = new TextToSpeech(ctx.getApplicationContext(), new TextToSpeech.OnInitListener() {
            @Override public void onInit(int status) {
                if (status != TextToSpeech.SUCCESS) {
                    Log.w(TAG, "TTS init fail");
                    return;
                }
                try {
                    Locale ru = new Locale("ru", "RU");
                    int r = tts.setLanguage(ru);
                    // Missing data or an unsupported language leaves ttsReady false, so speech
                    // stays off; pitch and rate are still set.
                    if (r == TextToSpeech.LANG_MISSING_DATA || r == TextToSpeech.LANG_NOT_SUPPORTED) {
                        Log.w(TAG, "RU не поддержан TTS");
                    } else {
                        ttsReady = true;
                    }
                    tts.setPitch(1.05f);
                    tts.setSpeechRate(0.98f);
                } catch (Exception e) { Log.w(TAG, "TTS cfg err: " + e); }
            }
        });
    }

    private static void flog(String m) {
        // Appends one timestamped line to a log file on external storage; any failure, such as a
        // missing folder, is ignored.
        try { FileWriter w = new FileWriter("/sdcard/ai-tasker-user/logs/speak.log", true);
              w.write("["+new SimpleDateFormat("HH:mm:ss", Locale.US).format(new Date())+"] "+m+"\n");
              w.close(); } catch (Exception e) {}
    }

    /** Озвучить по ключу. Если есть mp3 в res/raw/voice_<key> — играет, иначе TTS по fallbackText. */
    public static void say(Context ctx, String key, String fallbackText) {
        if (ctx == null) return;
        try {
            // getIdentifier returns 0 when no raw resource exists, e.g. key greet looks up
            // voice_greet; only then, or on an exception, does the text fallback run.
            int resId = ctx.getResources().getIdentifier("voice_" + key, "raw", ctx.getPackageName());
            flog("say key=" + key + " resId=" + resId);
            if (resId != 0) {
                playMp3(ctx, resId);
                return;
            }
        } catch (Exception e) { Log.w(TAG, "find mp3 err: " + e); }
        speakTts(fallbackText);
    }

    /** Удобная с пустым fallback. */
    public static void say(Context ctx, String key) { say(ctx, key, ""); }

    private static void playMp3(Context ctx, int resId) {
        flog("ENTER playMp3");
        try {
            // Stops whatever is playing first so clips never overlap; create returns null when the
            // resource cannot be prepared, ending the call silently.
            stop();
            flog("after stop");
            flog("playMp3 resId=" + resId);
            mp = MediaPlayer.create(ctx.getApplicationContext(), resId);
            flog("mp=" + mp);
            if (mp == null) return;
            mp.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                @Override public void onCompletion(MediaPlayer p) {
                    // The player releases itself when done; the identity check clears the field
                    // only if no newer clip replaced it meanwhile.
                    try { p.release(); } catch (Exception e) {}
                    if (mp == p) mp = null;
                }
            });
            mp.start();
        } catch (Throwable e) { flog("playMp3 ERR: " + e); Log.w(TAG, "playMp3 err: " + e); }
    }

    private static void speakTts(String text) {
        if (text == null || text.isEmpty()) return;
        if (!ttsReady || tts == null) {
            Log.w(TAG, "TTS не готов: " + text);
            return;
        }
        // QUEUE_FLUSH drops queued speech so the newest phrase wins; nothing here listens for the
        // time-based utterance id.
        try { tts.speak(text, TextToSpeech.QUEUE_FLUSH, null, "s" + System.currentTimeMillis()); }
        catch (Exception e) { Log.w(TAG, "speak err: " + e); }
    }

    public static void stop() {
        // Each part is guarded on its own so a failing player does not keep TTS from stopping.
        try {
            if (mp != null) { mp.stop(); mp.release(); mp = null; }
        } catch (Exception e) {}
        try { if (tts != null) tts.stop(); } catch (Exception e) {}
    }

    public static void shutdown() {
        stop();
        try { if (tts != null) { tts.shutdown(); tts = null; } } catch (Exception e) {}
        // Both flags reset so a later init builds a fresh engine.
        ttsInit = false;
        ttsReady = false;
    }
}
