/*
 * Shows theme choices and an owner-mode button; the chosen theme key is stored as "theme" in
 * app_prefs and the activity is recreated so the choice takes effect.
 */
package com.termux.assistant.user;

import android.app.Activity;
import android.os.Bundle;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

/** Настройки приложения: тема и режим владельца. */
public class SettingsActivity extends Activity {
    /**
     * Pairs of stored theme key and button label; "system" is also the default when nothing is
     * stored.
     */
    static final String[][] THEMES = {{"system", "Как в системе"}, {"light", "Светлая"}, {"dark", "Тёмная"}};

    @Override
    protected void onCreate(Bundle b) {
        Ui.applyTheme(this);
        super.onCreate(b);
        LinearLayout root = Ui.screen(this);
        root.addView(Ui.header(this, "Настройки"));
        TextView h = new TextView(this);
        h.setText("Тема");
        h.setTextColor(Ui.color(this, R.attr.appTextSecondary));
        root.addView(h);
        String current = getSharedPreferences("app_prefs", MODE_PRIVATE).getString("theme", "system");
        for (final String[] t : THEMES) {
            Button btn = new Button(this);
            // The current theme's button gets the highlighted style and a check mark.
            Ui.styleBtn(btn, t[0].equals(current));
            btn.setText((t[0].equals(current) ? "✓ " : "") + t[1]);
            btn.setOnClickListener(v -> {
                // apply() updates the in-memory value at once, so the recreated activity already
                // reads the new theme.
                getSharedPreferences("app_prefs", MODE_PRIVATE).edit().putString("theme", t[0]).apply();
                recreate();
            });
            root.addView(btn);
        }
        Button owner = new Button(this);
        Ui.styleBtn(owner, false);
        owner.setText("Режим владельца");
        owner.setOnClickListener(v -> LocalAccess.promptForToken(this, null));
        root.addView(owner);
    }
}
