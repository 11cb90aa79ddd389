/*
 * Stand-in for the maker's fork of Universal Image Loader: universal-image-loader 1.9.5's MD5 names.
 */
package com.jalbelia.common.imageloader.cache.disc.naming;

public class Md5FileNameGenerator extends com.nostra13.universalimageloader.cache.disc.naming.Md5FileNameGenerator {
}
