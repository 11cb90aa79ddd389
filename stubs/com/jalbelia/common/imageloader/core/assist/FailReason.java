/*
 * Stand-in for the maker's fork of Universal Image Loader: why a load failed, as its listener gets it.
 * Only the members the app calls.
 */
package com.jalbelia.common.imageloader.core.assist;

public class FailReason {
}
