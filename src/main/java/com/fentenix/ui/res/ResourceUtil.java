/*
 * Resolves resource ids by name in the app's own package; getIdentifier returns 0 for unknown
 * names.
 */
package com.fentenix.ui.res;

import android.content.Context;

/**
 * 按名称取本应用包内的资源id.
 */
public class ResourceUtil {

    public static int getLayout(Context context, String name) {
        return context.getResources().getIdentifier(name, "layout", context.getPackageName());
    }

    public static int getId(Context context, String name) {
        return context.getResources().getIdentifier(name, "id", context.getPackageName());
    }
}
