/*
 * Text view for cover labels that, when inflated from XML, loads a typeface from the app's font
 * assets and reads three colors from its styled attributes. Both constructors run
 * processAttributes, which caches the default, highlight and dark colors in fields and applies the
 * default. Callers then switch the text color with the three setter methods, which only reuse
 * those cached values.
 */
package com.apple.fashion.library;

import android.content.Context;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.widget.TextView;

import com.apple.fashion.R;

public class CoverTextView extends TextView
{
    public CoverTextView(Context context, AttributeSet attrs)
    {
        super(context, attrs);
        processAttributes(context, attrs);
    }

    public CoverTextView(Context context, AttributeSet attrs, int defaultStyle)
    {
        super(context, attrs, defaultStyle);
        processAttributes(context, attrs);
    }

    private void processAttributes(Context context, AttributeSet attrs)
    {
        Resources resources = context.getResources();

        TypedArray array =
            context.obtainStyledAttributes(attrs, R.styleable.CoverTextView);

        String fontName = array.getString(R.styleable.CoverTextView_font);

        // if no font name is provided we set it as the default.
        if (fontName == null)
            fontName = "Roboto-Regular";

        // The font name maps straight to an asset path, so a font attribute of Foo loads
        // fonts/Foo.ttf, and with no attribute it loads fonts/Roboto-Regular.ttf.
        Typeface typeface =
            Typeface.createFromAsset(context.getAssets(),
                                     "fonts/" + fontName + ".ttf");

        if (typeface != null)
        {
            this.setTypeface(typeface);
        }

        // getResourceId returns the fallback when the attribute is absent, so each color falls
        // back to its own default resource.
        _defaultColor =
            resources.getColor(array.getResourceId(R.styleable.CoverTextView_defaultColor, R.color.ALEpubBrowserCoverTextColor));

        _highlightColor =
            resources.getColor(array.getResourceId(R.styleable.CoverTextView_highlightColor, 
                    android.R.color.holo_blue_bright));
        
        _darkColor = 
            resources.getColor(array.getResourceId(R.styleable.CoverTextView_darkColor, 
                R.color.ALEpubBrowserCoverDarkTextColor));
        setDefaultColor();

        // Recycled only after every attribute has been read; the array must not be touched
        // afterwards.
        array.recycle();
    }

    public void setDefaultColor()
    {
        this.setTextColor(_defaultColor);
    }

    public void setHighlightColor()
    {
        this.setTextColor(_highlightColor);
    }

    public void setDarkColor()
    {
        this.setTextColor(_darkColor);
    }

    private int _defaultColor;
    private int _highlightColor;
    private int _darkColor;
}
