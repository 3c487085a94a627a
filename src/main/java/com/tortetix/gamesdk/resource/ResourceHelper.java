/*
 * Every lookup goes through identifier, which asks the app's Resources for the name under the
 * app's own package; each getInstance call makes a fresh helper that only keeps the Context.
 */
package com.tortetix.gamesdk.resource;

import android.content.Context;

/**
 * Looks up the app's resources by name, so the SDK needs no R class of its own.
 */
public class ResourceHelper {
    private final Context context;

    private ResourceHelper(Context context) {
        this.context = context;
    }

    public static ResourceHelper getInstance(Context context) {
        return new ResourceHelper(context);
    }

    /**
     * "" when the app has no string of that name.
     */
    public String getString(String name) {
        int id = identifier(name, "string");
        return id == 0 ? "" : context.getString(id);
    }

    /**
     * The id getters hand back 0 unchanged for an unknown name; unlike getString, nothing here
     * guards that case, so the caller must check for it.
     */
    public int getStyleId(String name) {
        return identifier(name, "style");
    }

    public int getLayoutId(String name) {
        return identifier(name, "layout");
    }

    public int getId(String name) {
        return identifier(name, "id");
    }

    /** 0 when there is no such resource. */
    private int identifier(String name, String type) {
        return context.getResources().getIdentifier(name, type, context.getPackageName());
    }
}
