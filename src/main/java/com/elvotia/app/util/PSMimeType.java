/*
 * Holds MIME type strings and maps a MIME type to a file extension through Android's MimeTypeMap.
 */
package com.elvotia.app.util;

import android.webkit.MimeTypeMap;

public class PSMimeType {
	public static String PDF = "application/pdf";
	public static String JPG = "image/jpeg";
	public static String TXT = "text/plain";
	public static String TEXT = "text/plain";
	
	/**
	 * Returns null for a type MimeTypeMap does not know.
	 */
	public static String getExtension(String mimeType) {
		return MimeTypeMap.getSingleton().getExtensionFromMimeType(mimeType);
	}
}
