package com.termux.assistant.user;

import android.content.Context;
import android.util.AttributeSet;
import android.webkit.WebView;

/**
 * WebView с программируемой блокировкой системной клавиатуры.
 * setKeyboardLocked(true) => WebView не регистрируется как поле ввода,
 * и Android не показывает софт-клавиатуру при фокусе в форме.
 */
public class LockableWebView extends WebView {
    /**
     * Starts unlocked, so it behaves as a plain WebView until locked.
     */
    private boolean keyboardLocked = false;

    public LockableWebView(Context context) {
        super(context);
    }

    public LockableWebView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public LockableWebView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    /** Включить/выключить блокировку системной клавиатуры над WebView целиком. */
    public void setKeyboardLocked(boolean locked) {
        // Only stores the flag; it takes effect the next time the system calls
        // onCheckIsTextEditor.
        this.keyboardLocked = locked;
    }

    public boolean isKeyboardLocked() {
        return keyboardLocked;
    }

    @Override
    public boolean onCheckIsTextEditor() {
        // false => InputMethodManager не показывает клавиатуру, когда фокус здесь.
        if (keyboardLocked) return false;
        // Unlocked: defer to WebView's own answer.
        return super.onCheckIsTextEditor();
    }
}
