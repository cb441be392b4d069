/*
 * A text view that, outside the layout editor, takes its typeface from a numeric txtFont code
 * given as an XML attribute or passed to setFont later. The two XML constructors read the code,
 * recycle the TypedArray and hand the code to setFont. setFont maps the code to a font name string
 * resource and gets the Typeface from Typefaces.get. The one-argument constructor keeps the
 * default typeface until setFont is called.
 */
package com.belroria.app.customview;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Typeface;
import android.support.v7.widget.AppCompatTextView;
import android.util.AttributeSet;

import com.belroria.R;
import com.belroria.utils.Typefaces;

public class CTextView extends AppCompatTextView {

    /**
     * Kept so setFont can look up string resources; each constructor sets it before setFont can
     * run.
     */
    Context mContext;

    public CTextView(Context context) {
        super(context);

        this.mContext = context;
    }

    public CTextView(Context context, AttributeSet attrs) {
        super(context, attrs);

        this.mContext = context;

        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.CTextView);

        // When txtFont is absent the code is 0, which gives the regular font.
        int txtFont = a.getInteger(R.styleable.CTextView_txtFont, 0);
        // Recycled right away, since only the integer is needed from the array.
        a.recycle();

        setFont(txtFont);
    }

    public CTextView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);

        this.mContext = context;

        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.CTextView);

        // Same default as the two-argument constructor: with no attribute the code is 0, which
        // gives the regular font.
        int txtFont = a.getInteger(R.styleable.CTextView_txtFont, 0);
        a.recycle();

        setFont(txtFont);
    }

    public void setFont(int font) {
        // In the layout editor preview no custom typeface is loaded, so the view keeps its default
        // one.
        if(this.isInEditMode())
            return;

        String fontName = "";

        // 1 = bold, 2 = italic, 3 = bold italic, anything else = regular
        switch (font) {
            case 1:
                fontName = mContext.getString(R.string.font_karla_bold);
                break;
            case 2:
                fontName = mContext.getString(R.string.font_karla_italic);
                break;
            case 3:
                fontName = mContext.getString(R.string.font_karla_bold_italic);
                break;
            default:
                fontName = mContext.getString(R.string.font_karla);
                break;
        }

        // For example, code 2 picks the italic font name string, and Typefaces.get turns that name
        // into a Typeface.
        Typeface tv = Typefaces.get(mContext, fontName);
        setTypeface(tv);
    }
}
