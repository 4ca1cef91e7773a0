/*
 * Builds the folder locations, file names and URIs used when storing, exporting and sharing
 * documents. Folders come either from fixed names under external or internal storage or from the
 * shared PSStorage instance, and createTempShareFolder and deleteExpiredShareFolder manage
 * subfolders of its share directory. The name helpers strip path-unsafe characters and add a UUID,
 * timestamp or numeric suffix to keep names apart. toUri and toShareUri turn files into
 * FileProvider content URIs and fall back to file URIs, sharing one static flag so the StrictMode
 * VM policy is replaced at most once. The isPossibleInAppFolder overloads test whether a file,
 * document or URI lies in the app's folder.
 */
package com.elvotia.app.util;

import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.StrictMode;

import androidx.core.content.FileProvider;
import androidx.documentfile.provider.DocumentFile;

import com.elvotia.app.PSApplication;
import com.elvotia.app.PSGlobal;
import com.elvotia.app.PSRemoteConfig;
import com.elvotia.app.backend.PSStorage;
import com.elvotia.app.model.PSDocument;
import com.elvotia.app.model.bean.PSShareDocumentBean;

import java.io.File;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.UUID;

import org.apache.commons.io.FileUtils;

public class FileUtil {
    /**
     * Picks a fixed-named folder on primary external storage when it is mounted and in the app's
     * private files directory otherwise; the folder is not created here.
     */
    public static String defaultAppStoragePath() {
        String externalStorageState = Environment.getExternalStorageState();
        if (Environment.MEDIA_MOUNTED.equals(externalStorageState)) {
        	return new File(Environment.getExternalStorageDirectory(), "AppFleetScanner").getAbsolutePath();
        }
        else {
        	return new File(PSApplication.getAppContext().getFilesDir(), "AppFleetScanner").getAbsolutePath();
        }
    }

	/**
	 * Unlike defaultAppStoragePath there is no internal fallback: callers get null whenever
	 * external storage is not in the mounted, writable state.
	 */
	public static String pathForSaveToStorageFolder() {
		String externalStorageState = Environment.getExternalStorageState();
		if (Environment.MEDIA_MOUNTED.equals(externalStorageState)) {
			return new File(Environment.getExternalStorageDirectory(), "AppFleetScanner_PDF").getAbsolutePath();
		}
		return null;
	}

	/**
	 * Replaces each of : \ / * ? | < > with an underscore, so "a:b?c" becomes "a_b_c"; dots,
	 * spaces and quotes are kept.
	 */
	public static String _sanitizeFileNameString(String s) {
		return s.replaceAll("[:\\\\/*?|<>]", "_");
	}
	/**
	 * This and the getters below it up to pathForTempTxtFile return directly what the default
	 * PSStorage instance reports.
	 */
	public static File pathForDocumentFolder() {
		return PSStorage.defaultStorage().getAppStorageDir();
	}
	
	public static File pathForOriginalImageFolder() {
		return PSStorage.defaultStorage().getOriginalImageDir();
	}

	public static File pathForRootShareFolder() {
		return PSStorage.defaultStorage().getShareDir();
	}

	public static File pathForBackupCropFile() {
		return PSStorage.defaultStorage().getBackup_crop_file();
	}

	public static File pathForBackupResultFile() {
		return PSStorage.defaultStorage().getBackup_result_file();
	}

	public static File pathForTempCompressJPGFile() {
		return PSStorage.defaultStorage().getTemp_compress_jpeg_file();
	}

	public static File pathForTempPdfFile() {
		return PSStorage.defaultStorage().getTemp_pdf_file();
	}

	public static File pathForTempJpgFile() {
		return PSStorage.defaultStorage().getTemp_jpg_file();
	}

	public static File pathForTempTxtFile() {
		return PSStorage.defaultStorage().getTemp_txt_file();
	}

	public static File pathForSaveToGallery() {
		return new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), "AppFleetScanner");
	}

	/**
	 * Nested one level below the gallery folder; neither folder is created here.
	 */
	public static File pathForAutoSaveToGallery() {
		File galleryDir = pathForSaveToGallery();
		return new File(galleryDir, "Scan images");
	}

	/**
	 * The mkdirs result is ignored, so an existing folder of that name is reused and a failed
	 * creation still returns the File.
	 */
	public static File createTempShareFolder(String folderName) {
		File result = new File(pathForRootShareFolder(), folderName);
		result.mkdirs();
		return result;
	}

	/**
	 * Age is counted in whole minutes since lastModified, rounded down, and must strictly exceed
	 * the limit: with a limit of 60, an entry 61.5 minutes old (61) is removed and one 60.9
	 * minutes old (60) is kept. whiteFile is matched by absolute path and never deleted.
	 */
	public static void deleteExpiredShareFolder(int expiredTimeInMinute, File whiteFile) {
		File shareFolder = pathForRootShareFolder();
		File[] fList = shareFolder.listFiles();
		Date currentTime = new Date();
		for (File f : fList) {
			if (whiteFile != null && f.getAbsolutePath().equals(whiteFile.getAbsolutePath())) {
				continue;
			}
			long diff = currentTime.getTime() - f.lastModified();
			long diffInMinute = diff / 1000 / 60;
			if (diffInMinute > expiredTimeInMinute) {
				try {
					// From API 26 directories are removed recursively through commons-io; below
					// that only File.delete runs, which removes files and empty folders only. Any
					// exception is printed and the loop moves on to the next entry.
					if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
						if (f.isDirectory()) FileUtils.deleteDirectory(f);
						else f.delete();
					}
					else f.delete();
				}catch (Exception e){
					e.printStackTrace();
				}
			}
		}
	}
	
	/**
	 * The whole result is sanitized, prefix and extension included: prefix "a/b" with extension
	 * "pdf" gives a_b_, a random UUID, then .pdf.
	 */
	public static String safeUniqueFileNameWithPrefix(String prefix, String extension) {
		String result = prefix + "_" + UUID.randomUUID().toString() + "." + extension;
		result = _sanitizeFileNameString(result);
		return result;
	}
	
	public static String safeDatetimeFileNameWithPrefix(String prefix, String extension) {
		// Month, day and year, then hour, minute and second in local time, with an English locale
		// so digits stay ASCII; two calls with the same prefix in the same second return the same
		// name.
		SimpleDateFormat dateFormatter = new SimpleDateFormat("MMddyyyy_HHmmss", Locale.ENGLISH);
		String result = prefix + "_" + dateFormatter.format(new Date()) + "." + extension;
		result = _sanitizeFileNameString(result);
		return result;
	} 
	
	/**
	 * Returns false when, below API 26, File.delete leaves the folder in place (it fails on a
	 * non-empty folder); true otherwise. An exception is wrapped in PSException.
	 */
	public static boolean deleteFolder(File dir) throws PSException {
		try {
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
				FileUtils.deleteDirectory(dir);
			} else if (!dir.delete() && dir.exists()) return false;
			return true;
		} catch (Exception e) {
			throw new PSException(e);
		}
	}

	/**
	 * Gives each bean an output name from its document title that is unique within the list,
	 * ignoring case. Blank or null titles become "Document". A clash appends _2, _3 and so on
	 * until the lowercase form is unused: titles Scan, scan, Scan give Scan, scan_2 and Scan_3.
	 * Names are compared only with earlier entries of this list, not with files on disk.
	 */
	public static void createUniqueDocumentOutputFileNameWithOutExtention(List<PSShareDocumentBean> listDocuments) {
		ArrayList<String> listUniqueFileName = new ArrayList<String>();
		for (int i = 0; i < listDocuments.size(); i++) {
			PSShareDocumentBean shareDocumentBean = listDocuments.get(i);
			String originFileName = shareDocumentBean.document.documentTitle;
			if (originFileName == null || originFileName.trim().length() == 0) {
				originFileName = "Document";
			}
			String safeFileName = _sanitizeFileNameString(originFileName);
			String finalFileName = safeFileName;
			if (listUniqueFileName.contains(finalFileName.toLowerCase())) {
				int renameIndex = 2;
				while (listUniqueFileName.contains(finalFileName.toLowerCase())) {
					finalFileName = safeFileName + "_" + renameIndex;
					finalFileName = finalFileName.replaceAll("[:\\\\/*?|<>]", "_");
					renameIndex++;
				}
			}
			shareDocumentBean.outputFileNameWithOutExtention = finalFileName;
			PSGlobal.PSLog("FileName:" + finalFileName);
			// Stored lowercase so later titles differing only in case count as duplicates.
			listUniqueFileName.add(finalFileName.toLowerCase());
		}
	}

    
	public static ArrayList<Uri> toUriList(List<File> fileList) {
		ArrayList<Uri> result = new ArrayList<Uri>();
		for (File f : fileList) {
			result.add(toUri(f));
		}
		return result;
	}

	/**
	 * Shared by toUri and toShareUri so the VM policy is replaced only on the first file-URI
	 * fallback.
	 */
	static boolean updateStrictMode = false;
	public static Uri toUri(File file) {
		// Up to API 19 a plain file URI is returned; later releases use FileProvider, whose
		// getUriForFile throws IllegalArgumentException for a file outside the provider's
		// configured paths.
		if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.KITKAT) {
			return Uri.fromFile(file);
		}else {
			try {
				return FileProvider.getUriForFile(PSApplication.getAppContext(), "com.mydocsscanner.document.scanner.provider.new1", file);
			} catch (IllegalArgumentException e) {
				// Fall back to a plain file URI, relaxing the VM policy once so it is allowed
				e.printStackTrace();
				if (!updateStrictMode) {
					StrictMode.setVmPolicy(new StrictMode.VmPolicy.Builder().build());
					updateStrictMode = true;
				}
				return Uri.fromFile(file);
			}
		}
	}

    
	public static ArrayList<Uri> toShareUriList(List<File> fileList, Intent intent) {
		ArrayList<Uri> result = new ArrayList<Uri>();
		for (File f : fileList) {
			result.add(toShareUri(f, intent));
		}
		return result;
	}
	
	/**
	 * Uses a file URI up to API 19, or when the intent's component package appears in the
	 * remote-config list apps_share_invalid_filename; a null intent or one without a component
	 * skips that check. All other cases go through FileProvider with an authority different from
	 * toUri's, and an IllegalArgumentException from that final call reaches the caller.
	 */
	public static Uri toShareUri(File file, Intent intent) {
		if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.KITKAT) {
			return Uri.fromFile(file);
		} else {
			try {
				PSRemoteConfig remoteConfig = PSRemoteConfig.sharedInstance();
				if (intent != null && intent.getComponent() != null && remoteConfig.apps_share_invalid_filename.contains(intent.getComponent().getPackageName())) {
					if (! updateStrictMode) {
						// An empty VmPolicy enables no checks, so handing this file URI to another
						// app is not reported.
						StrictMode.setVmPolicy(new StrictMode.VmPolicy.Builder().build());
						updateStrictMode = true;
					}
					return Uri.fromFile(file);
				}
			} catch (IllegalArgumentException e) {
				e.printStackTrace();
				if (! updateStrictMode) {
					StrictMode.setVmPolicy(new StrictMode.VmPolicy.Builder().build());
					updateStrictMode = true;
				}
				return Uri.fromFile(file);
			}
			return FileProvider.getUriForFile(PSApplication.getAppContext(), "com.documentscanner.docscaner.provider", file);
		}
	}

    
    /**
     * Returns the document's documentID, or 0 when no document is given.
     */
    public static int getDirectoryId(PSDocument document) {
    	if (document != null) {
    		return document.documentID; 
    	}
    	return 0;
    }

	/**
	 * The added slash keeps siblings with a shared prefix apart, so /a/bc is not inside /a/b; a
	 * folder is not its own subfolder because its path lacks that slash.
	 */
	public static boolean isSubfolder(File parentFolder, File subFolder) {
		String parentPath = parentFolder.getAbsolutePath() + "/";
		String subFolderPath = subFolder.getAbsolutePath();
		return subFolderPath.startsWith(parentPath);
	}

	/**
	 * Both paths get a trailing slash, so unlike isSubfolder the document folder itself counts as
	 * inside, while /docs2 still does not match /docs.
	 */
	public static boolean isPossibleInAppFolder(File checkFile) {
		String parentPath = FileUtil.pathForDocumentFolder().getAbsolutePath() + "/";
		String subFolderPath = checkFile.getAbsolutePath() + "/";
		return subFolderPath.startsWith(parentPath);
	}

	/**
	 * Decodes percent escapes in the URI path, then looks for a segment ending in a colon plus the
	 * fixed folder name, as in a storage-access id of the form volume:folder. Deeper items match
	 * too, since their decoded id holds that segment followed by more slashes. A decoding failure
	 * keeps the raw path.
	 */
	public static boolean isPossibleInAppFolder(DocumentFile checkDocumentFile) {
		String childPath = checkDocumentFile.getUri().getPath();
		try {
			childPath = URLDecoder.decode(childPath, "UTF-8");
		}
		catch (UnsupportedEncodingException e) {
		}
		List<String> items = Arrays.asList(childPath.split("/"));
		for (String item: items) {
			if (item.endsWith(":AppFleetScanner")) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Same segment test as the DocumentFile overload, applied to this URI's own path.
	 */
	public static boolean isPossibleInAppFolder(Uri checkUri) {
		String checkUriPath = checkUri.getPath();
		try {
			checkUriPath = URLDecoder.decode(checkUri.getPath(), "UTF-8");
		}
		catch (UnsupportedEncodingException e) {
		}
		List<String> items = Arrays.asList(checkUriPath.split("/"));
		for (String item: items) {
			if (item.endsWith(":AppFleetScanner")) {
				return true;
			}
		}
		return false;
	}
}
