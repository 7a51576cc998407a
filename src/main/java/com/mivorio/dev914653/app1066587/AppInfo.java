/*
 * Static helpers that find the app's label resource and turn it into text for sharing.
 */
package com.mivorio.dev914653.app1066587;

import android.content.Context;

/**
 * The app's name, for the share text.
 */
public final class AppInfo {

    private AppInfo() {
    }

    /** The string resource of the app's label. */
    public static int getNameId(Context context) {
        return context.getApplicationInfo().labelRes;
    }

    /**
     * nameId is meant to come from getNameId; labelRes is 0 when the label is not a resource, and
     * getString cannot resolve that id.
     */
    public static String getName(Context context, int nameId) {
        return context.getString(nameId);
    }
}
