package attributes;

import com.oblabex.affectlab.R;

/**
 * The styled attributes the custom text views read: index 0 is the font asset path.
 */
public class ViewStyleable {
    public static final int[] fontAttrs = { R.attr.fontPath };
}
