/*
 * Compound view that inflates a fixed icon-plus-text layout into itself and hands out the two
 * child views for direct updates.
 */
package ai.hij.speechhd.widget;

import ai.hij.speechhd.R;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;

public class TipViewIIGroup extends RelativeLayout {



    public ImageView iconIv;
    public CustomTextView mainTV;

    /**
     * Every constructor ends in initview, so iconIv and mainTV are set whichever constructor
     * inflation uses.
     */
    public TipViewIIGroup(Context context) {
        super(context);
        initview(null);
    }

    public TipViewIIGroup(Context context, AttributeSet attrs) {
        super(context, attrs);
        initview(attrs);
    }

    public TipViewIIGroup(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initview(attrs);
    }

    private void initview(AttributeSet attrs) {
        // Passing this as root attaches the inflated layout to this group, so the returned view is
        // the group itself and the lookups below search its children.
        View view = LayoutInflater.from(getContext()).inflate(R.layout.layout_tipii_group,this);

        iconIv = view.findViewById(R.id.icon_iv);
        mainTV = view.findViewById(R.id.main_tv);

    }

    public void setMainText(String text){
        mainTV.setText(text);
    }

    public void setIconResource(int resId){
        iconIv.setBackgroundResource(resId);
    }
}
