/*
 * Provides blank checks, default document names and extension stripping for files and URIs. New
 * document names come from the name template stored in PSSettings, formatted through FormatUtil,
 * with a localized default name as the fallback.
 */
package com.elvotia.app.util;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.OpenableColumns;

import com.mydocsscanner.document.scanner.R;
import com.elvotia.app.PSGlobal;
import com.elvotia.app.PSSettings;

import java.io.File;
import java.util.Date;

import org.apache.commons.io.FilenameUtils;

public class StringUtil {
 
	public static String trimString(String value) {
		return value.trim();
	}
	
	/**
	 * Null, empty and whitespace-only strings all count as empty.
	 */
	public static boolean isEmpty(String string) {
		return (string == null || string.trim().length() == 0);
	}

	public static String defaultNewDocumentName() {
		return defaultNewDocumentName(new Date());
	}

	public static String defaultNewDocumentName(Date createdDate) {
		PSSettings.sharedInstance();
		return getDocumentNameFromTemplate(createdDate);
	}

	/**
	 * Falls back to the localized default when the template is blank, when formatting yields blank
	 * text, or when any exception is thrown.
	 */
	public static String getDocumentNameFromTemplate(Date createdDate) {
		try {
			String defaultDocumentNameTemplate = PSSettings.sharedInstance().defaultDocumentNameTemplate;
			String docName = null;
			if (!isEmpty(defaultDocumentNameTemplate)) {
				docName = FormatUtil.formatDateTimeTemplate(defaultDocumentNameTemplate, createdDate);
			}
			if (!isEmpty(docName)) {
				return docName;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
        return PSGlobal.PSLocalizedString(R.string.DEFAULT_NEW_DOCUMENT_NAME);
    }

	public static String getFileNameWithOutExtention(File file) {
		return getFilenameWithOutExtension(file.getName());
	}
	/**
	 * For content URIs reads the provider's display name; otherwise, or when the query gives
	 * nothing or fails, takes the text after the last slash of the path. FilenameUtils.getBaseName
	 * then drops any directory part and the last extension. Any exception, such as a URI with no
	 * scheme, yields null.
	 */
	public static String getFileNameWithOutExtension(Uri uri, Context context) {
		try {
			String result = null;
			if (uri.getScheme().equals("content")) {
				Cursor cursor = context.getContentResolver().query(uri, null, null, null, null);
				try {
					if (cursor != null && cursor.moveToFirst()) {
						result = cursor.getString(cursor.getColumnIndex(OpenableColumns.DISPLAY_NAME));
					}
				} catch (Throwable e) {
					result = null;
				} finally {
					if (cursor != null) {
						cursor.close();
					}
				}
			}
			// Fall back to the last path segment when no display name is available
			if (result == null) {
				result = uri.getPath();
				int cut = result.lastIndexOf('/');
				if (cut != -1) {
					result = result.substring(cut + 1);
				}
			}
			result = FilenameUtils.getBaseName(result);
			return result;
		}
		catch (Exception e) {
			e.printStackTrace();
		}
		return null;
	}

	/**
	 * Removes the last dot and what follows when at least one non-dot character follows it:
	 * a.tar.gz gives a.tar, name. stays unchanged, and .profile gives an empty string.
	 */
	private static String getFilenameWithOutExtension(String fileName) {
		return fileName.replaceFirst("[.][^.]+$", "");
	}
	
	
}
