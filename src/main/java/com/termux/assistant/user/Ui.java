/*
 * Shared helpers for building screens in code. color() resolves theme attributes to values, dp()
 * converts units, and the style, emptyState, header and screen methods apply common sizes,
 * backgrounds and paddings. applyTheme picks the activity theme from saved preferences, and it
 * must run before views are built, because color() reads attributes from whatever theme is set at
 * that moment. screen() creates and installs a scrolling column, and header() builds a title row
 * whose button closes the activity.
 */
package com.termux.assistant.user;

import android.content.Context;
import android.graphics.Typeface;
import android.util.TypedValue;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * Общие стили виджетов. Цвета берутся из атрибутов темы R.attr.app*.
 */
public final class Ui {

    private Ui() {}

    /**
     * Resolves the attribute with references followed to the final value, then returns the data
     * field, which holds the color int when the attribute is a color.
     */
    public static int color(Context c, int attr) {
        TypedValue tv = new TypedValue();
        c.getTheme().resolveAttribute(attr, tv, true);
        return tv.data;
    }

    /**
     * Truncates instead of rounding, unlike TutorialOverlay.dp: 1.5dp at density 2.75 gives 4, and
     * 1.9dp gives 5 (5.225).
     */
    public static int dp(Context c, float dp) {
        return (int) (dp * c.getResources().getDisplayMetrics().density);
    }

    /** primary — основная кнопка; иначе вторичная. */
    public static void styleBtn(Button b, boolean primary) {
        b.setAllCaps(false);
        b.setTextSize(13);
        // Primary buttons get white text on the primary drawable; secondary ones take the theme's
        // primary text color.
        b.setTextColor(primary ? 0xFFFFFFFF : color(b.getContext(), R.attr.appTextPrimary));
        b.setBackgroundResource(primary ? R.drawable.btn_primary : R.drawable.btn_secondary);
        b.setPadding(dp(b.getContext(), 12), dp(b.getContext(), 8), dp(b.getContext(), 12), dp(b.getContext(), 8));
        // Both the TextView minimum and the View minimum are set, so the 42dp floor holds either
        // way.
        b.setMinHeight(dp(b.getContext(), 42));
        b.setMinimumHeight(dp(b.getContext(), 42));
        // Clearing the state list animator removes the default press and elevation animation, so
        // the button stays flat on its drawable.
        b.setStateListAnimator(null);
    }

    /** Поле ввода с фоном bg_input. */
    public static void styleInput(EditText e) {
        e.setBackgroundResource(R.drawable.bg_input);
        e.setPadding(dp(e.getContext(), 12), dp(e.getContext(), 10), dp(e.getContext(), 12), dp(e.getContext(), 10));
    }

    /** Заголовок экрана — гарнитура Syne, жирная. */
    public static void styleTitle(TextView t) {
        t.setTextSize(18);
        // "syne" is looked up as a font family name; Typeface.create returns a default face when
        // no such family exists.
        t.setTypeface(Typeface.create("syne", Typeface.BOLD));
        t.setTextColor(color(t.getContext(), R.attr.appTextPrimary));
    }

    /**
     * Пустое состояние: полупрозрачная иконка и текст по центру.
     */
    public static LinearLayout emptyState(android.content.Context c, int drawableRes, String text) {
        LinearLayout box = new LinearLayout(c);
        box.setOrientation(LinearLayout.VERTICAL);
        box.setGravity(android.view.Gravity.CENTER);
        box.setPadding(0, dp(c, 40), 0, dp(c, 40));
        ImageView icon = new ImageView(c);
        int sz = dp(c, 56);
        LinearLayout.LayoutParams ilp = new LinearLayout.LayoutParams(sz, sz);
        ilp.bottomMargin = dp(c, 12);
        icon.setLayoutParams(ilp);
        icon.setImageResource(drawableRes);
        // The icon is drawn at 35% opacity and tinted with the theme's secondary text color, the
        // same color as the caption.
        icon.setAlpha(0.35f);
        icon.setColorFilter(color(c, R.attr.appTextSecondary));
        box.addView(icon);
        TextView tv = new TextView(c);
        tv.setText(text);
        tv.setTextSize(13);
        tv.setTextColor(color(c, R.attr.appTextSecondary));
        tv.setGravity(android.view.Gravity.CENTER);
        box.addView(tv);
        return box;
    }

    /**
     * Тема из app_prefs "theme" (light, dark, иначе — как в системе). Вызывать до super.onCreate.
     * Возвращает сохранённое значение.
     */
    public static String applyTheme(android.app.Activity a) {
        String theme = a.getSharedPreferences("app_prefs", Context.MODE_PRIVATE).getString("theme", "system");
        // The night-mode bit of the current configuration is used only when the saved value is
        // neither "light" nor "dark".
        boolean systemDark = (a.getResources().getConfiguration().uiMode
                & android.content.res.Configuration.UI_MODE_NIGHT_MASK) == android.content.res.Configuration.UI_MODE_NIGHT_YES;
        if ("light".equals(theme)) a.setTheme(R.style.AppTheme_Light);
        else if ("dark".equals(theme)) a.setTheme(R.style.AppTheme_Dark);
        else a.setTheme(systemDark ? R.style.AppTheme_Dark : R.style.AppTheme_Light);
        // Returns the raw saved value, so callers get "system" rather than the resolved light or
        // dark choice.
        return theme;
    }

    /**
     * Экран, построенный в коде: столбец с отступами в ScrollView на фоне темы; он сразу
     * становится содержимым activity.
     */
    public static LinearLayout screen(android.app.Activity a) {
        LinearLayout root = new LinearLayout(a);
        root.setOrientation(LinearLayout.VERTICAL);
        int p = dp(a, 16);
        root.setPadding(p, p, p, p);
        // A ScrollView takes a single child, so the padded column is its only direct child and all
        // content goes into the returned root.
        android.widget.ScrollView scroll = new android.widget.ScrollView(a);
        scroll.setBackgroundColor(color(a, R.attr.appBg));
        scroll.addView(root);
        // Replaces whatever content view the activity had.
        a.setContentView(scroll);
        return root;
    }

    /** Заголовок экрана с кнопкой закрытия справа. */
    public static LinearLayout header(final android.app.Activity a, String title) {
        LinearLayout row = new LinearLayout(a);
        row.setGravity(android.view.Gravity.CENTER_VERTICAL);
        TextView t = new TextView(a);
        t.setText(title);
        styleTitle(t);
        // styleTitle sets 18sp and this call raises it to 22, so it must come after styleTitle.
        t.setTextSize(22);
        // Width 0 with weight 1 lets the title take all the remaining width and pushes the close
        // button to the right edge.
        row.addView(t, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1));
        Button close = new Button(a);
        styleBtn(close, false);
        close.setText("Закрыть");
        close.setOnClickListener(v -> a.finish());
        row.addView(close);
        return row;
    }
}
