/*
 * Stand-in for the maker's fork of Universal Image Loader: the order of queued loads, mapped onto
 * universal-image-loader 1.9.5's.
 */
package com.jalbelia.common.imageloader.core.assist;

public enum QueueProcessingType {
	FIFO, LIFO
}
