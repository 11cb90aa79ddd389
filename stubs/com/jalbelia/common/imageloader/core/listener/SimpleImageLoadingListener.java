/*
 * Stand-in for the maker's fork of Universal Image Loader: universal-image-loader 1.9.5's listener.
 */
package com.jalbelia.common.imageloader.core.listener;

public class SimpleImageLoadingListener extends com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener {
}
