package unnamed;

/**
 * Attribute sets read from a theme with Theme.obtainStyledAttributes.
 */
public class StyleableIds {

    /**
     * The theme's colours, in ascending id order as obtainStyledAttributes needs. Index 17 is the
     * text colour of dialog list items.
     */
    public static final int[] themeAttributes = {
            android.R.attr.colorForeground,
            android.R.attr.colorBackground,
            android.R.attr.textColorPrimary,
            android.R.attr.textColorPrimaryDisableOnly,
            android.R.attr.textColorSecondary,
            android.R.attr.textColorPrimaryInverse,
            android.R.attr.textColorSecondaryInverse,
            android.R.attr.textColorPrimaryNoDisable,
            android.R.attr.textColorSecondaryNoDisable,
            android.R.attr.textColorPrimaryInverseNoDisable,
            android.R.attr.textColorSecondaryInverseNoDisable,
            android.R.attr.textColorHintInverse,
            android.R.attr.textColorHighlight,
            android.R.attr.textColorHint,
            android.R.attr.textColorLink,
            android.R.attr.colorForegroundInverse,
            android.R.attr.textColorTertiary,
            android.R.attr.textColorAlertDialogListItem,
    };
}
