// Stand-in for com.mikepenz:iconics-views' IconicsTextView (that artifact is not among the build's
// libraries; iconics-core is): a TextView whose text may hold icon markup such as "{faw-star}", which
// iconics-core's Iconics.style turns into the glyph of a registered icon font.
package com.mikepenz.iconics.view;

import android.content.Context;
import android.text.SpannableString;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatTextView;

import com.mikepenz.iconics.Iconics;

public class IconicsTextView extends AppCompatTextView {

    public IconicsTextView(Context context) {
        super(context);
    }

    public IconicsTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public IconicsTextView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    public void setText(CharSequence text, BufferType type) {
        if (text != null && text.length() > 0 && !isInEditMode()) {
            if (!Iconics.isInitDone()) Iconics.init(getContext().getApplicationContext());
            text = Iconics.style(new SpannableString(text));
        }
        super.setText(text, type);
    }
}
