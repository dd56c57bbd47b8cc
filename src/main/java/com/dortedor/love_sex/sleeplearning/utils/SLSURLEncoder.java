package com.dortedor.love_sex.sleeplearning.utils;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

public class SLSURLEncoder {

	/** Makes a file name safe to append to a URL; spaces become %20, not +. */
	public static String encode(String fileName) {
		try {
			return URLEncoder.encode(fileName, "UTF-8").replace("+", "%20");
		} catch (UnsupportedEncodingException e) {
			throw new IllegalStateException(e);
		}
	}
}
