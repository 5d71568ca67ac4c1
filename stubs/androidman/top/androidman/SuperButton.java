package top.androidman;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.TextView;

/**
 * Stand-in for the top.androidman SuperButton view (not served by any registry here):
 * a centred text button, which is all the app's layouts use of it.
 */
public class SuperButton extends TextView {

    public SuperButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        setGravity(Gravity.CENTER);
    }
}
