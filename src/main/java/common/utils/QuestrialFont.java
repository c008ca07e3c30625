/*
 * A TextView whose three constructors each call applyFont. That loads "font/questrial.ttf" from
 * assets through Typeface.createFromAsset and sets it as the typeface, so every instance reads the
 * file again.
 */
package common.utils;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.widget.TextView;

@SuppressLint("AppCompatCustomView")
public class QuestrialFont extends TextView {
    public QuestrialFont(Context context) {
        super(context);
        applyFont();
    }
    public QuestrialFont(Context context, AttributeSet attrs) {
        super(context, attrs);
        applyFont();
    }
    public QuestrialFont(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        applyFont();
    }
    private void applyFont() {
        // In the layout editor preview, loading is skipped and the default typeface stays.
        if (!this.isInEditMode()) {
            Typeface questrial = Typeface.createFromAsset(this.getContext().getAssets(), "font/questrial.ttf");
            this.setTypeface(questrial);
        }
    }
}
