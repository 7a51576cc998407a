/*
 * Helpers that resolve theme attributes on a Context into style ids and colours; getDimmedColor
 * fades a colour by the theme's disabled alpha.
 */
package com.mivorio.dev914653.app1066587;

import android.content.Context;
import android.graphics.Color;
import android.util.TypedValue;
import android.view.ContextThemeWrapper;

/**
 * Colours and styles read from the current theme.
 */
public final class ThemeAttrs {

    private ThemeAttrs() {
    }

    /** The style a theme attribute points at, or 0 when it is not set. */
    public static int getThemeResId(Context context, int attr) {
        TypedValue value = new TypedValue();
        // resolveRefs is true, so references are followed and the id of the final resource comes
        // back.
        return context.getTheme().resolveAttribute(attr, value, true) ? value.resourceId : 0;
    }

    public static Context themedContext(Context context, int themeResId) {
        // The wrapper carries the theme, so only lookups made through it see that theme.
        return new ContextThemeWrapper(context, themeResId);
    }

    /** The primary text colour of the theme. */
    public static int getTextColor(Context themed) {
        return getAttrColor(themed, android.R.attr.textColorPrimary);
    }

    /** The colour faded by the theme's disabled alpha. */
    public static int getDimmedColor(Context themed, int color) {
        TypedValue value = new TypedValue();
        // Falls back to half alpha when the theme has no disabledAlpha. For an opaque colour, 255
        // times 0.5 is 127.5, which rounds to 128, while red, green and blue stay the same.
        float alpha = themed.getTheme().resolveAttribute(android.R.attr.disabledAlpha, value, true) ? value.getFloat() : 0.5f;
        return Color.argb(Math.round(Color.alpha(color) * alpha), Color.red(color), Color.green(color), Color.blue(color));
    }

    /** A colour attribute, given directly or as a colour resource or state list. */
    public static int getAttrColor(Context context, int attr) {
        TypedValue value = new TypedValue();
        context.getTheme().resolveAttribute(attr, value, true);
        // A colour resource or state list gives its default colour; a literal colour sits in data.
        return value.resourceId != 0 ? context.getResources().getColorStateList(value.resourceId).getDefaultColor() : value.data;
    }
}
