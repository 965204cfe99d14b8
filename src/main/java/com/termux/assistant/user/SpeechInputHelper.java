/*
 * Wraps a SpeechRecognizer for free-form Russian dictation and forwards its events to one
 * caller-supplied callback. start creates the recognizer once, stores the callback and begins
 * listening; the inner listener reads the shared callback field, so a later start redirects the
 * current session's results too. The listening flag is set on start and cleared by stop, cancel,
 * destroy, an error or final results, while partial results leave it set.
 */
package com.termux.assistant.user;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.speech.RecognitionListener;
import android.speech.RecognizerIntent;
import android.speech.SpeechRecognizer;

import java.util.ArrayList;

public class SpeechInputHelper {
    private final Activity act;
    private SpeechRecognizer rec;
    /**
     * Current callback; it may be null and every call on it is checked.
     */
    private Cb cb;
    private boolean listening = false;

    public interface Cb {
        /**
         * onPartial can fire many times with the best guess so far; onFinal gets the top result or
         * an empty string.
         */
        void onReady();
        void onPartial(String text);
        void onFinal(String text);
        void onError(String msg);
        void onEnd();
    }

    public SpeechInputHelper(Activity act) { this.act = act; }

    public boolean isAvailable() { return SpeechRecognizer.isRecognitionAvailable(act); }
    public boolean isListening() { return listening; }

    public void start(Cb cb) {
        // The callback is stored before the availability check so an unavailable device reports
        // through it; the recognizer is reused across calls and, as SpeechRecognizer requires,
        // must be driven from the main thread.
        this.cb = cb;
        if (!isAvailable()) {
            if (cb != null) cb.onError("Распознавание речи недоступно на устройстве");
            return;
        }
        try {
            if (rec == null) {
                rec = SpeechRecognizer.createSpeechRecognizer(act);
                rec.setRecognitionListener(new Listener());
            }
            // Asks for up to 3 hypotheses plus partial results in ru-RU; only the first of each
            // list is passed on.
            Intent ri = new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH);
            ri.putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL, RecognizerIntent.LANGUAGE_MODEL_FREE_FORM);
            ri.putExtra(RecognizerIntent.EXTRA_LANGUAGE, "ru-RU");
            ri.putExtra(RecognizerIntent.EXTRA_PARTIAL_RESULTS, true);
            ri.putExtra(RecognizerIntent.EXTRA_MAX_RESULTS, 3);
            ri.putExtra("calling_package", act.getPackageName());
            // Set before startListening so a throw from it is undone in the catch below.
            listening = true;
            rec.startListening(ri);
        } catch (Exception e) {
            listening = false;
            if (cb != null) cb.onError("Ошибка запуска: " + e.getMessage());
        }
    }

    public void stop() {
        listening = false;
        // stopListening ends capture but still lets results arrive through onResults; cancel below
        // discards them.
        try { if (rec != null) rec.stopListening(); } catch (Exception ignored) {}
    }

    public void cancel() {
        listening = false;
        try { if (rec != null) rec.cancel(); } catch (Exception ignored) {}
    }

    public void destroy() {
        listening = false;
        // The next start creates a new recognizer.
        try { if (rec != null) { rec.destroy(); rec = null; } } catch (Exception ignored) {}
    }

    private class Listener implements RecognitionListener {
        @Override public void onReadyForSpeech(Bundle params) {
            if (cb != null) cb.onReady();
        }
        @Override public void onBeginningOfSpeech() {}
        @Override public void onRmsChanged(float rmsdB) {}
        @Override public void onBufferReceived(byte[] buffer) {}
        @Override public void onEndOfSpeech() {}
        @Override public void onError(int error) {
            // Any error ends the session and reaches the callback as readable text.
            listening = false;
            if (cb != null) cb.onError(errorToString(error));
        }
        @Override public void onResults(Bundle results) {
            listening = false;
            ArrayList<String> list = results.getStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION);
            // A missing or empty list is reported as empty final text rather than skipped.
            String text = (list != null && !list.isEmpty()) ? list.get(0) : "";
            if (cb != null) cb.onFinal(text);
        }
        @Override public void onPartialResults(Bundle partialResults) {
            ArrayList<String> list = partialResults.getStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION);
            // Partials with no text are dropped and do not touch the listening flag.
            if (list != null && !list.isEmpty() && cb != null) cb.onPartial(list.get(0));
        }
        @Override public void onEvent(int eventType, Bundle params) {}
    }

    private String errorToString(int code) {
        // Known codes map to fixed messages; an unlisted code such as 42 yields the default text
        // ending in #42.
        switch (code) {
            case SpeechRecognizer.ERROR_AUDIO:          return "Ошибка аудио";
            case SpeechRecognizer.ERROR_CLIENT:         return "Ошибка клиента";
            case SpeechRecognizer.ERROR_INSUFFICIENT_PERMISSIONS: return "Нет разрешения на микрофон";
            case SpeechRecognizer.ERROR_NETWORK:        return "Ошибка сети";
            case SpeechRecognizer.ERROR_NETWORK_TIMEOUT:return "Таймаут сети";
            case SpeechRecognizer.ERROR_NO_MATCH:       return "Не распознано — попробуй ещё";
            case SpeechRecognizer.ERROR_SPEECH_TIMEOUT: return "Речь не обнаружена";
            case SpeechRecognizer.ERROR_RECOGNIZER_BUSY:return "Распознаватель занят";
            case SpeechRecognizer.ERROR_SERVER:         return "Ошибка сервера";
            default: return "Ошибка #" + code;
        }
    }
}
