/*
 * Each PiImageType holds a cache path pattern, a CacheKeys prefix plus a folder with %d and %s
 * slots, and format hands it, 612 and a caller's postfix to StringUtil.format.
 */
package com.velvovex.common.image.cache;

import app.imagecache.CacheKeys;
import app.common.util.StringUtil;

public class ImageType {

	public enum PiImageType {
		AVATAR(CacheKeys.avatarKey + "avatar/%d/%s.jpg/"),
		GETCAI(CacheKeys.getcaiKey + "finance/%d/%s.jpg/"),
		PICAMERA(CacheKeys.picameraKey + "pic/%d/%s.jpg/"),
		TRIIM_PIC(CacheKeys.triimKey + "%d/%s.jpg/");

		public String pathPattern;

		private PiImageType(String pathPattern) {
			this.pathPattern = pathPattern;
		}

		public String format(String urlPostfix) {
			// Every type passes the same 612 as the first argument.
			return StringUtil.format(pathPattern, 612, urlPostfix);
		}
	}
}
