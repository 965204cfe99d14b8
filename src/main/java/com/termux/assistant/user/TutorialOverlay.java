/*
 * Runs a step-by-step guided tour over an Activity, where each step is a {view id name, title,
 * text} triple. start() resets the index and calls showStep, which removes the previous overlay,
 * speaks the step and looks up the target view by its resource-id name. It then adds a full-screen
 * FrameLayout that holds a dimming OverlayView and an explanation card. The card's Next button
 * increments current and calls showStep again; once current passes the last step, or Skip is
 * pressed, the overlay is removed and onFinish runs. The root field holds the one overlay attached
 * at a time, so finish() must run before a new one is added.
 */
package com.termux.assistant.user;

import android.app.Activity;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.drawable.GradientDrawable;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

// Пошаговый тур: затемняет экран, подсвечивает view по id, показывает карточку
// с пояснением и озвучивает шаг. Если id не нашёлся — экран затемняется целиком.
public class TutorialOverlay {

    // {targetId(опц.), title, text}
    private final String[][] steps;

    /**
     * The array is stored as given. A null array is treated by showStep as an empty tour that
     * finishes at once, and each inner array is read at indices 0 to 2.
     */
    public TutorialOverlay(Activity a, String[][] steps) {
        this.activity = a; this.steps = steps;
    }

    private final Activity activity;
    /**
     * Index of the step being shown. buildCard reads it for the "n/total" counter and the
     * last-step label, so it must be set before the card is built.
     */
    private int current = 0;
    /**
     * Optional callback, run when Next goes past the last step or when Skip is pressed; calling
     * finish() alone never runs it.
     */
    private Runnable onFinish;
    /**
     * The overlay attached to the activity content, or null. showStep replaces it and finish()
     * detaches it.
     */
    private FrameLayout root;

    public void setOnFinish(Runnable r) { this.onFinish = r; }

    /**
     * Starting again from index 0 also removes any overlay left from an earlier run, because
     * showStep calls finish first.
     */
    public void start() {
        current = 0;
        showStep();
    }

    /**
     * Rounds to the nearest pixel: 16dp at density 2.75 gives 44, and 1.5dp gives 4 (4.125).
     */
    private int dp(float v) {
        return Math.round(v * activity.getResources().getDisplayMetrics().density);
    }

    private void showStep() {
        flog("showStep START current=" + current + " total=" + (steps==null?-1:steps.length));
        // End of the tour is reached once current has passed the last index, for example after
        // Next on step 3 of 3 sets current to 3.
        if (steps == null || current >= steps.length) {
            flog("showStep END current=" + current);
            finish();
            if (onFinish != null) { flog("onFinish run"); onFinish.run(); }
            return;
        }
        // Detach the previous step's overlay before building the new one, so only one root is
        // attached.
        finish();
        final String[] st = steps[current];
        // The speech key is 1-based, so step index 0 speaks "tour_1".
        Speak.say(activity, "tour_" + (current + 1));

        View target = null;
        // An unknown name resolves to id 0. When no view is found, or any part of the lookup
        // throws, target stays null and OverlayView dims the whole screen.
        try { target = activity.findViewById(getId(st[0])); } catch (Throwable ignore) {}

        // ── Корень оверлея: затемнение + карточка поверх, положение по target ──
        root = new FrameLayout(activity);
        root.setLayoutParams(new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
        // A clickable root consumes touches, so taps on the dimmed area do not reach the views
        // underneath; only the card's buttons respond.
        root.setClickable(true);

        // Затемнение вокруг target с пульсирующей рамкой.
        OverlayView overlayView = new OverlayView(activity, target);
        root.addView(overlayView, new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));

        // Карточка пояснения — в противоположной от target половине экрана,
        // чтобы не перекрывать подсвеченный пункт.
        LinearLayout card = buildCard(st[1], st[2]);
        FrameLayout.LayoutParams cp = new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT);
        // Defaults to true, so a step with no target places its card at the bottom.
        boolean cardBelow = true;
        if (target != null) {
            // Если target в НИЖНЕЙ половине экрана — карточку сверху, и наоборот.
            int[] loc = new int[2];
            target.getLocationInWindow(loc);
            int screenH = activity.getResources().getDisplayMetrics().heightPixels;
            // Compares the target's vertical center in window coordinates with half the screen
            // height. A 100px-tall target at y=200 on a 2000px screen has its center at 250, which
            // is below 1000, so the card goes to the bottom.
            cardBelow = (loc[1] + target.getHeight() / 2) < screenH / 2;
        }
        if (cardBelow) {
            cp.gravity = Gravity.BOTTOM;
            cp.setMargins(dp(16), dp(16), dp(16), dp(40));
        } else {
            cp.gravity = Gravity.TOP;
            cp.setMargins(dp(16), dp(60), dp(16), dp(16));
        }
        root.addView(card, cp);

        // addContentView lays the overlay on top of the existing content; finish later removes it
        // from that same parent.
        activity.addContentView(root, new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
    }

    /**
     * Затемняет экран четырьмя прямоугольниками вокруг target и рисует
     * вокруг него пульсирующую рамку.
     */
    private class OverlayView extends View {
        private final Paint dimPaint = new Paint();
        private final Paint strokePaint = new Paint();
        private final View target;
        /**
         * pad is 0, so the cutout matches the target's bounds exactly, while the clamping
         * arithmetic below still includes it.
         */
        private final int pad;
        /**
         * Pulse phase in radians, advanced on each frame. Every step creates a new view, so the
         * pulse restarts at zero.
         */
        private float pulseT = 0f;

        OverlayView(Context ctx, View target) {
            super(ctx);
            this.target = target;
            this.pad = 0;
            dimPaint.setColor(0xB3000000); // 70% opaque black
            strokePaint.setStyle(Paint.Style.STROKE);
            strokePaint.setStrokeWidth(dp(3));
            strokePaint.setColor(0xFF22D3EE); // cyan
            strokePaint.setAntiAlias(true);
        }

        @Override
        protected void onDraw(Canvas c) {
            super.onDraw(c);
            int w = getWidth(), h = getHeight();
            // Если target не найден или не прорисован — затемняем весь экран.
            if (target == null || target.getWidth() == 0 || target.getHeight() == 0) {
                c.drawRect(0, 0, w, h, dimPaint);
                return;
            }
            // Координаты target относительно этого View.
            int[] loc = new int[2];
            target.getLocationInWindow(loc);
            int[] selfLoc = new int[2];
            getLocationInWindow(selfLoc);
            // Subtracting this view's own window position converts the target's coordinates into
            // this canvas's space, so an offset content area does not shift the cutout.
            int tx = loc[0] - selfLoc[0];
            int ty = loc[1] - selfLoc[1];
            // Clamping to the view bounds keeps the rectangles valid when the target is partly
            // off-screen.
            int left = Math.max(0, tx - pad);
            int top = Math.max(0, ty - pad);
            int right = Math.min(w, tx + target.getWidth() + pad);
            int bottom = Math.min(h, ty + target.getHeight() + pad);

            // Рисуем чёрный 4 прямоугольника ВОКРУГ target.
            c.drawRect(0, 0, w, top, dimPaint);              // сверху
            c.drawRect(0, bottom, w, h, dimPaint);           // снизу
            // The left and right strips span only from top to bottom, so they never overlap the
            // top and bottom strips and no area is dimmed twice.
            c.drawRect(0, top, left, bottom, dimPaint);     // слева
            c.drawRect(right, top, w, bottom, dimPaint);     // справа

            // Пульсирующая рамка (alpha 110→255, толщина 3→5dp)
            float a = (float) Math.abs(Math.sin(pulseT));
            // abs(sin) over 0 to π rises 0→1→0. For example, a=0.5 gives alpha 110+72=182 and a
            // stroke of dp(3) plus half of dp(2).
            int alpha = (int)(110 + 145 * a);
            strokePaint.setAlpha(alpha);
            strokePaint.setStrokeWidth(dp(3) + dp(2) * a);
            c.drawRoundRect(new RectF(left, top, right, bottom),
                    dp(8), dp(8), strokePaint);

            // Запустить следующий кадр пульса (invalidate раз в ~30ms).
            pulseT += 0.08f;
            // 3.15 is just past π, so one rise-and-fall takes about 40 frames, roughly 1.2 s at 30
            // ms per frame.
            if (pulseT > 3.15f) pulseT = 0f;
            // Each draw schedules the next one, which drives the animation without a separate
            // timer.
            postInvalidateDelayed(30);
        }
    }

    /**
     * Removes root from its parent and clears the field; a failed removal is ignored and root is
     * still cleared. It does nothing when there is no root.
     */
    private void finish() {
        if (root != null) {
            try { ((ViewGroup) root.getParent()).removeView(root); } catch (Throwable ignore) {}
            root = null;
        }
    }

    /**
     * Resolves a view id by its name within the app's own package and returns 0 when no such id
     * exists.
     */
    private int getId(String name) {
        return activity.getResources().getIdentifier(name, "id", activity.getPackageName());
    }

    // Диагностика: пишет в logs/tutorial.log.
    private static void flog(final String m) {
        try {
            java.io.FileWriter fw = new java.io.FileWriter("/sdcard/ai-tasker-user/logs/tutorial.log", true);
            fw.write("[" + new java.text.SimpleDateFormat("HH:mm:ss", java.util.Locale.US).format(new java.util.Date()) + "] " + m + "\n");
            fw.close();
        } catch (Exception ignore) {}
    }

    // Карточка шага: заголовок со счётчиком, текст и кнопки «Пропустить» / «Далее».
    private LinearLayout buildCard(String title, String text) {
        LinearLayout card = new LinearLayout(activity);
        card.setOrientation(LinearLayout.VERTICAL);
        GradientDrawable bg = new GradientDrawable();
        bg.setColor(0xFF1E1E1E);
        bg.setCornerRadius(dp(12));
        bg.setStroke(dp(1), 0xFF22D3EE);
        card.setBackground(bg);
        card.setPadding(dp(16), dp(14), dp(16), dp(14));

        TextView tv = new TextView(activity);
        // The counter is 1-based: index 1 of 5 steps shows "2/5  title".
        tv.setText((current + 1) + "/" + steps.length + "  " + title);
        tv.setTextColor(0xFFFFFFFF); tv.setTextSize(16); tv.setTypeface(null, android.graphics.Typeface.BOLD);
        card.addView(tv);

        TextView tv2 = new TextView(activity);
        tv2.setText(text);
        tv2.setTextColor(0xFFDDDDDD); tv2.setTextSize(14);
        LinearLayout.LayoutParams lp2 = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        lp2.topMargin = dp(8);
        card.addView(tv2, lp2);

        LinearLayout btnRow = new LinearLayout(activity);
        btnRow.setOrientation(LinearLayout.HORIZONTAL);
        btnRow.setGravity(Gravity.END);
        LinearLayout.LayoutParams lp3 = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        lp3.topMargin = dp(12);
        Button skip = makeBtn("Пропустить", 0xFF888888);
        skip.setOnClickListener(new View.OnClickListener() {
            // Skip ends the tour from any step and runs onFinish just as finishing the last step
            // does.
            @Override public void onClick(View v) { finish(); if (onFinish != null) onFinish.run(); }
        });
        // Captured when the card is built. On the last step only the Next label changes; the click
        // still increments, and that makes showStep end the tour.
        final boolean last = (current == steps.length - 1);
        Button next = makeBtn(last ? "Открыть Меню ▸" : "Далее ▸", 0xFF22D3EE);
        next.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) {
                flog("BTN CLICK next, current=" + current + " last=" + last);
                android.widget.Toast.makeText(activity, "Клик: current=" + current + " last=" + last, android.widget.Toast.LENGTH_SHORT).show();
                // Increment, then rebuild: showStep either shows the next step or, past the end,
                // finishes and runs onFinish.
                current++; showStep();
            }
        });
        btnRow.addView(skip);
        btnRow.addView(next);
        card.addView(btnRow, lp3);
        return card;
    }

    private Button makeBtn(String text, int color) {
        Button b = new Button(activity);
        b.setText(text); b.setTextColor(color); b.setBackgroundColor(0); b.setAllCaps(false);
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        // An 8dp left margin separates the two buttons in the right-aligned row.
        lp.leftMargin = dp(8);
        b.setLayoutParams(lp);
        return b;
    }
}
