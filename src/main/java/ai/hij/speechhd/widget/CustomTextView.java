/*
 * A TextView with only the two-argument constructor, the one that layout inflation calls.
 */
package ai.hij.speechhd.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.TextView;

/**
 * The text of a tip (layout_tipii_group).
 */
public class CustomTextView extends TextView {

    public CustomTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
