/*
 * Lists bundled raw text documents, using each one's first line as a title and its second line as
 * a subtitle. Tapping an item rebuilds the same root layout to show that document's full text.
 * Both views clear root and fill it again, and the back key checks whether the first child is a
 * Button to tell that a document is open.
 */
package com.termux.assistant.user;

import android.app.Activity;
import android.os.Bundle;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;

/** Документация из res/raw: список с заголовком и первой строкой, по тапу — весь текст. */
public class DocsActivity extends Activity {
    /**
     * The order of this array is the order of the list on screen.
     */
    static final int[] DOCS = {R.raw.readme, R.raw.user_guide, R.raw.install, R.raw.termux_commands};
    private LinearLayout root;

    @Override
    protected void onCreate(Bundle b) {
        Ui.applyTheme(this);
        super.onCreate(b);
        root = Ui.screen(this);
        showList();
    }

    /**
     * Reads the whole resource in 4 KB chunks and decodes it as UTF-8. Any read error gives an
     * empty string, which shows up as a blank list entry rather than a crash.
     */
    String read(int res) {
        try (InputStream is = getResources().openRawResource(res)) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buf = new byte[4096];
            int n;
            while ((n = is.read(buf)) > 0) out.write(buf, 0, n);
            return out.toString("UTF-8").trim();
        } catch (Exception e) {
            return "";
        }
    }

    private TextView text(String s, int sp, int attr) {
        TextView t = new TextView(this);
        t.setText(s);
        t.setTextSize(sp);
        t.setTextColor(Ui.color(this, attr));
        return t;
    }

    private void showList() {
        root.removeAllViews();
        root.addView(Ui.header(this, "Docs"));
        for (final int res : DOCS) {
            // The limit of 3 keeps everything after the second line unsplit in one element. An
            // empty resource still gives one element "", so lines[0] always exists.
            String[] lines = read(res).split("\n", 3);
            LinearLayout item = new LinearLayout(this);
            item.setOrientation(LinearLayout.VERTICAL);
            item.setPadding(0, Ui.dp(this, 12), 0, Ui.dp(this, 12));
            item.addView(text(lines[0], 16, R.attr.appTextPrimary));
            // A document of only one line gets an empty subtitle.
            item.addView(text(lines.length > 1 ? lines[1] : "", 12, R.attr.appTextSecondary));
            item.setOnClickListener(v -> showDoc(res));
            root.addView(item);
        }
    }

    private void showDoc(int res) {
        root.removeAllViews();
        Button back = new Button(this);
        Ui.styleBtn(back, false);
        back.setText("← Назад");
        back.setOnClickListener(v -> showList());
        root.addView(back);
        root.addView(text(read(res), 14, R.attr.appTextPrimary));
    }

    @Override
    public void onBackPressed() {
        // showDoc adds its back Button as the first child, so a Button at index 0 marks the
        // document view, and back returns to the list instead of leaving the screen.
        if (root.getChildAt(0) instanceof Button) showList();
        else super.onBackPressed();
    }
}
