/*
 * Inflates its layout into itself and exposes setters for the two text views inside, plus show()
 * and hide(), which only toggle this container's visibility.
 */
package cn.calsavia.android.widgets;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.FrameLayout;
import android.widget.TextView;

import cn.calsavia.android.R;

/**
 * Placeholder shown over an empty list: a message (text_info) and a state line (text_state),
 * from layout_empty.
 */
public class EmptyView extends FrameLayout {

    private final TextView textInfo;
    private final TextView textState;

    public EmptyView(Context context) {
        this(context, null);
    }

    public EmptyView(Context context, AttributeSet attrs) {
        super(context, attrs);
        // Passing this as root with attachToRoot true makes the layout's views direct children of
        // this FrameLayout; the findViewById lookups below only work after this inflation.
        LayoutInflater.from(context).inflate(R.layout.layout_empty, this, true);
        textInfo = findViewById(R.id.text_info);
        textState = findViewById(R.id.text_state);
    }

    public void setText(String text) {
        textInfo.setText(text);
    }

    public void setStateText(String text) {
        textState.setText(text);
    }

    public void show() {
        setVisibility(VISIBLE);
    }

    public void hide() {
        // GONE rather than INVISIBLE, so the hidden placeholder also takes no layout space.
        setVisibility(GONE);
    }
}
