/*
 * Exposes one version string as a compile-time constant, inlined into referencing classes.
 */
package com.cleversolutions.ads.android.familiesads;

public final class CASFamilies {
    public static final String SOLUTION_VERSION = "2.1.2";
}
