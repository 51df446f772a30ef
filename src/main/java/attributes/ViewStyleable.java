/*
 * Holds the attribute id array that the custom text views pass to obtainStyledAttributes. An index
 * into the resulting TypedArray is a position in this array.
 */
package attributes;

import com.oblabex.affectlab.R;

/**
 * The styled attributes the custom text views read: index 0 is the font asset path, 1 the
 * fallback font's asset path, 2 the password mode and 3 the text whose first character masks a
 * password (CustomEditText). Kept in the order of their ids, as obtainStyledAttributes needs.
 */
public class ViewStyleable {
    public static final int[] fontAttrs = { R.attr.fontPath, R.attr.defaultFontPath, R.attr.passwordMode, R.attr.originalText };
}
