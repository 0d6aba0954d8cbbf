package cc.solrelor.util;

import android.content.Context;

/**
 * Looks resource ids up by name in the app's own package. 0 means no such resource.
 */
public class DreamResource {

    public static int getIdentifier(Context context, String type, String name) {
        return context.getResources().getIdentifier(name, type, context.getPackageName());
    }

    public static int getLayoutID(Context context, String name) {
        return getIdentifier(context, "layout", name);
    }
}
