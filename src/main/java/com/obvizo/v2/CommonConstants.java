/*
 * Holds the app-wide link scheme that internal link strings start with.
 */
package com.obvizo.v2;

public class CommonConstants {

    /** The app's own link scheme; internal links append "#!section=…&item=…" to it. */
    public static final String DEEP_LINKING_CUSTOM_SCHEME = "lover2://";
}
