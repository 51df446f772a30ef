/*
 * Text view whose typeface is loaded from an app asset, with the path taken from the first
 * attribute of ViewStyleable.fontAttrs.
 */
package com.oblabex.affectlab.Views;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.widget.TextView;

import attributes.ViewStyleable;

public class CustomTextView extends TextView{
    private Typeface typeface = null;
    private String fontPath;

    public CustomTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        readAttributes(context, attrs);
    }

    private void readAttributes(Context context, AttributeSet attrs) {
        TypedArray ta = context.obtainStyledAttributes(attrs, ViewStyleable.fontAttrs);

        fontPath = ta.getString(0);
        loadFont(context, fontPath);

        ta.recycle();

    }
    /**
     * Returns false and keeps the current typeface when the asset cannot be loaded.
     */
    public boolean loadFont(Context context, String fontFileAssetPath) {

        try {
            typeface = Typeface.createFromAsset(context.getAssets(), fontFileAssetPath);
        } catch (Exception e) {
            return false;
        }

        setTypeface(typeface);
        return true;
    }
}
