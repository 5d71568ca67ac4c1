package top.androidman;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;

import androidx.constraintlayout.widget.ConstraintLayout;

/**
 * Stand-in for the top.androidman SuperConstraintLayout (not served by any registry here):
 * a ConstraintLayout whose background is filled with its normalColor.
 */
public class SuperConstraintLayout extends ConstraintLayout {
    private int normalColor = Color.WHITE;

    public SuperConstraintLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        setBackgroundColor(normalColor);
    }

    public int getNormalColor() {
        return normalColor;
    }

    public void setNormalColor(int normalColor) {
        this.normalColor = normalColor;
        setBackgroundColor(normalColor);
    }
}
