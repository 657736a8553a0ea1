/*
 * AppCompat edit text that sets its typeface from an integer font attribute, 0 regular through 4
 * light via FontUtils, and turns off font padding in every constructor.
 */
package com.melvetra.pushcard.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.support.v7.widget.AppCompatEditText;
import android.util.AttributeSet;

import com.melvetra.pushcard.demo.R;
import com.melvetra.pushcard.utils.FontUtils;

public class RobotoEditText extends AppCompatEditText {

    public RobotoEditText(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        // Stays 0, regular, when attrs is null or lacks the attribute; the TypedArray is recycled
        // in finally.
        int fontAttr = 0;
        if (attrs != null) {
            TypedArray array = context.getTheme().obtainStyledAttributes(attrs, R.styleable.RobotoFont, 0, 0);
            try {
                fontAttr = array.getInteger(0, 0);
            } finally {
                array.recycle();
            }
        }
        // Font padding is off, so the text is laid out without the extra space above and below the
        // glyphs.
        setIncludeFontPadding(false);
        setFont(fontAttr);
    }

    public RobotoEditText(Context context, AttributeSet attrs) {
        super(context, attrs);
        int fontAttr = 0;
        if (attrs != null) {
            TypedArray array = context.getTheme().obtainStyledAttributes(attrs, R.styleable.RobotoFont, 0, 0);
            try {
                fontAttr = array.getInteger(0, 0);
            } finally {
                array.recycle();
            }
        }
        setIncludeFontPadding(false);
        setFont(fontAttr);
        // Reapplies the current input type after the font is set; only this constructor does so.
        setInputType(getInputType());
    }

    public RobotoEditText(Context context) {
        super(context);
        setIncludeFontPadding(false);
        setFont(0);
    }

    private void setFont(int attr) {
        // Values outside 0 to 4 leave the typeface unchanged.
        if (attr == 0) {
            setFont(FontUtils.FontType.ROBOTO_REGULAR);
        } else if (attr == 1) {
            setFont(FontUtils.FontType.ROBOTO_MEDIUM);
        } else if (attr == 2) {
            setFont(FontUtils.FontType.ROBOTO_CONDENSED);
        } else if (attr == 3) {
            setFont(FontUtils.FontType.ROBOTO_BOLD);
        } else if (attr == 4) {
            setFont(FontUtils.FontType.ROBOTO_LIGHT);
        }
    }

    /**
     * Public overload for changing the typeface at run time by enum.
     */
    public void setFont(FontUtils.FontType font) {
        setTypeface(FontUtils.getTypeface(getContext(), font));
    }
}
