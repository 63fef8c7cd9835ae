/*
 * Stand-in for the device OS's product name formatter, which no registry serves. It gives the
 * product name that the given string resource holds.
 */
package com.amazon.android.util;

import android.content.res.Resources;

/**
 * Formats the name of this host product.
 */
public class ProductNameFormat {

    /**
     * Length of the product name to give.
     */
    public enum Type {
        MEDIUM
    }

    /**
     * Returns the product name held in the string resource resId.
     */
    public static String format(Resources resources, int resId, Type type) {
        return resources.getString(resId);
    }
}
