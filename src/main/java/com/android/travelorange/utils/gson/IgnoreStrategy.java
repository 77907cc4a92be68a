/*
 * Gson asks this strategy about every field and class it handles. A field carrying the Ignore
 * annotation is skipped, and no class is ever excluded as a whole.
 */
package com.android.travelorange.utils.gson;

import com.google.gson.ExclusionStrategy;
import com.google.gson.FieldAttributes;

/**
 * Leaves out the fields marked with {@link Ignore}.
 */
public class IgnoreStrategy implements ExclusionStrategy {

    @Override
    public boolean shouldSkipField(FieldAttributes f) {
        return f.getAnnotation(Ignore.class) != null;
    }

    @Override
    public boolean shouldSkipClass(Class<?> clazz) {
        return false;
    }
}
