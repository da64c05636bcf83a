package com.jalleza.ssdptestr;

import android.content.Context;
import android.graphics.Color;
import android.text.Layout;
import android.text.method.ScrollingMovementMethod;
import android.widget.TextView;

/**
 * TestScreen's log: scrollable light text on the black screen, kept scrolled to the newest lines.
 */
public class LogView extends TextView {

    public LogView(Context context) {
        super(context);
        setTextColor(Color.LTGRAY);
        setMovementMethod(new ScrollingMovementMethod());
        setVerticalScrollBarEnabled(true);
    }

    void setText(String text) {
        super.setText(text);
        // Scrolls once the new text is laid out.
        post(new Runnable() {
            public void run() {
                Layout layout = getLayout();
                if (layout != null) {
                    scrollTo(0, Math.max(0, layout.getHeight() - (getHeight()
                            - getTotalPaddingTop() - getTotalPaddingBottom())));
                }
            }
        });
    }
}
