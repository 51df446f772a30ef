/*
 * Edit text that draws with fonts loaded from app assets and can mask its content with a chosen
 * character. The constructor reads the font paths, the password flag and the mask text from styled
 * attributes, loads both typefaces and installs the password transformation when asked. As the
 * text changes, onTextChanged switches between the main and the default face depending on whether
 * the field is empty. MaskedCharSequence draws every character as the first character of
 * originalText.
 */
package com.oblabex.affectlab.Views;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Typeface;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.text.method.PasswordTransformationMethod;
import android.util.AttributeSet;
import android.view.View;

import androidx.appcompat.widget.AppCompatEditText;

import attributes.ViewStyleable;

public class CustomEditText extends AppCompatEditText implements TextWatcher {
    private Typeface fontTypeface = null;
    private Typeface defaultTypeface = null;
    private String fontPath;
    private String defaultFontPath;
    boolean passwordMode;
    private CharSequence originalText;

    public CustomEditText(Context context, AttributeSet attrs) {
        super(context, attrs);
        readAttributes(context, attrs);
    }
        /**
         * Attributes are read by index, so 0 to 3 must follow the order of
         * ViewStyleable.fontAttrs: font path, default font path, password flag, mask text.
         */
        private void readAttributes(Context context, AttributeSet attrs) {
            TypedArray ta = context.obtainStyledAttributes(attrs, ViewStyleable.fontAttrs);

            fontPath = ta.getString(0);
            defaultFontPath = ta.getString(1);
            passwordMode = ta.getBoolean(2, false);
            loadFont(context, fontPath);
            // Loaded after the main font, so when both assets load, the default face is the one
            // shown until the text changes.
            loadFallbackFont(context,defaultFontPath);
            originalText = ta.getText(3);
            setPasswordMode(passwordMode);



            ta.recycle();
        }

    @Override
    public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

    }

    @Override
    public void afterTextChanged(Editable editable) {

    }
    /**
     * On failure it returns false and leaves both the shown typeface and fontTypeface unchanged.
     */
    public boolean loadFont(Context context, String fontFileAssetPath) {

        try {
            fontTypeface = Typeface.createFromAsset(context.getAssets(), fontFileAssetPath);
        } catch (Exception e) {
            return false;
        }
        setTypeface(fontTypeface);
        return true;
    }

    public boolean loadFallbackFont(Context context, String fontFileAssetPath) {

        try {
            defaultTypeface = Typeface.createFromAsset(context.getAssets(), fontFileAssetPath);
        } catch (Exception e) {
            return false;
        }
        setTypeface(defaultTypeface);
        return true;
    }

    /**
     * Passing false leaves the current transformation method in place; the argument is returned as
     * is.
     */
    public boolean setPasswordMode(boolean passwordMode) {
        if (passwordMode){
            setTransformationMethod(new PasswordTransformation());
        }

        return passwordMode;
    }
    @Override
    public void onTextChanged(CharSequence text, int start, int lengthBefore, int lengthAfter) {
        super.onTextChanged(text, start, lengthBefore, lengthAfter);
        // For any text the else branch runs and applies the fontPath face, which loadFallbackFont
        // stores in defaultTypeface. When the text is empty, the check below then applies the
        // default face, so an empty field shows the default font and typed text shows the main
        // one.
        if (text.length() < 0){
            loadFallbackFont(getContext(), defaultFontPath);
        }
        else {
            loadFallbackFont(getContext(),fontPath);
        }

        if (TextUtils.isEmpty(text)){
            loadFallbackFont(getContext(), defaultFontPath);
        }

    }

    public class PasswordTransformation extends PasswordTransformationMethod {

        @Override
        public CharSequence getTransformation(CharSequence source, View view) {
            return new MaskedCharSequence(source);
        }

        private class MaskedCharSequence implements CharSequence {
            private CharSequence sequence;

            public MaskedCharSequence(CharSequence sequence) {
                this.sequence = sequence;
            }

            @Override
            public char charAt(int index) {
                // The first character of originalText, or the usual dot when it has none
                return TextUtils.isEmpty(originalText) ? '\u2022' : originalText.charAt(0);
            }

            @Override
            public int length() {
                // Length follows the source, so cursor and selection positions still match the
                // real text.
                return sequence.length();
            }

            @Override
            public CharSequence subSequence(int start, int end) {
                return sequence.subSequence(start, end);
            }
        }
    }
}
