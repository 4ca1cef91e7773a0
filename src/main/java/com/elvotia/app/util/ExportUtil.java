/*
 * Exports a scanned document as a PDF, as one JPEG per page, or as plain OCR text, into either a
 * plain directory or a storage-access document tree. The plain-directory writers render straight
 * into the target file. The document-tree writers render into a temporary local file from
 * FileUtil, stream it into a newly created DocumentFile through copyFileToDocumentFile, and then
 * delete the temporary file. Unless overwriting is requested, name clashes are resolved by
 * appending _2, _3 and so on. Smaller share sizes re-encode page images through compressJPG at a
 * quality chosen by getImageCompressionLevel. Helpers for email share intents, backup file names
 * and media scanning complete the class.
 */
package com.elvotia.app.util;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.util.Log;
import android.webkit.URLUtil;

import androidx.documentfile.provider.DocumentFile;

import com.draekko.libharu.PdfDocument;
import com.draekko.libharu.PdfImage;
import com.draekko.libharu.PdfPage;
import com.elvotia.app.PSApplication;
import com.elvotia.app.PSGlobal;
import com.elvotia.app.PSRemoteConfig;
import com.elvotia.app.PSSettings;
import com.elvotia.app.activity.BaseActivity;
import com.elvotia.app.activity.Share;
import com.elvotia.app.backend.PSStorage;
import com.elvotia.app.model.PSDocument;
import com.elvotia.app.model.PSPage;
import com.elvotia.app.model.PSPaperSize;
import com.elvotia.app.model.bean.PSShareDocumentBean;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.FilenameUtils;
import org.apache.commons.io.IOUtils;

/**
 * Holds only static methods and no fields, so nothing is carried between calls except the
 * temporary files that FileUtil hands out.
 */
public class ExportUtil {

  /**
   * Copies every byte of the local file into the document's content URI, writing through the
   * application context's content resolver. Any failure is reported as PSException: a missing
   * source, an output stream that won't open, or a copy error. Errors while closing are only
   * printed and don't fail the call.
   */
  public static void copyFileToDocumentFile(File sourceFile, DocumentFile targetFile)
      throws PSException {
    Context appContext = PSApplication.getAppContext();
    try {
      FileInputStream fis = new FileInputStream(sourceFile);
      OutputStream os = null;
      try {
        // os stays null if opening throws, which is why the finally block checks it before
        // closing.
        os = appContext.getContentResolver().openOutputStream(targetFile.getUri());

        IOUtils.copy(fis, os);
      } catch (Exception e) {
        throw new PSException(e);
      } finally {
        try {
          fis.close();
          if (os != null) {
            os.close();
          }
        } catch (Exception e) {
          e.printStackTrace();
        }
      }
    } catch (PSException e) {
      // Passed on unchanged so that an exception already wrapped by the inner catch isn't wrapped
      // again by the generic catch below.
      throw e;
    } catch (Exception e) {
      throw new PSException(e);
    }
  }

  /**
   * Returns the file actually written, which can differ from the base name. With Scan.pdf and
   * Scan_2.pdf present and overwriting off, the loop tries Scan_2.pdf and then Scan_3.pdf, and
   * writes the latter. The first suffix tried is _2, never _1. With overwriting on, the base name
   * is used whether or not a file exists there.
   */
  public static File writePdfToDir(
      File dirFile, final PSShareDocumentBean shareDocument,
      final PSGlobal.PSShareFileSize fileSize, final boolean overwriteExistingFile)
      throws PSException {
    String mime = PSMimeType.PDF;
    String ext = PSMimeType.getExtension(mime);

    File pdfFile = new File(dirFile, shareDocument.outputFileNameWithOutExtention + "." + ext);
    if (!overwriteExistingFile) {
      int number = 1;
      while (pdfFile.exists()) {
        number += 1;
        pdfFile =
            new File(
                dirFile,
                shareDocument.outputFileNameWithOutExtention + "_" + number + "." + ext);
      }
    }
    ExportUtil.writeDocumentToPdfFile(shareDocument, pdfFile, fileSize);
    return pdfFile;
  }

  /**
   * Same naming rules as writePdfToDir, but each candidate name is checked with findFile in the
   * tree. With overwriting on, an existing entry of the same name is deleted first so that the new
   * entry can take that exact name.
   */
  public static DocumentFile writePdfToDocumentTreeDir(
      DocumentFile documentTreeDir,
      PSShareDocumentBean shareDocument,
      PSGlobal.PSShareFileSize fileSize,
      boolean overwriteExistingFile)
      throws PSException {
    String mime = PSMimeType.PDF;
    String ext = PSMimeType.getExtension(mime);
    String fileName = shareDocument.outputFileNameWithOutExtention + "." + ext;
    DocumentFile realPdfFile;
    if (overwriteExistingFile) {
      DocumentFile pdfFile = documentTreeDir.findFile(fileName);
      if (pdfFile != null) {
        pdfFile.delete();
      }
    } else {
      int number = 1;
      while (documentTreeDir.findFile(fileName) != null) {
        number += 1;
        fileName = shareDocument.outputFileNameWithOutExtention + "_" + number + "." + ext;
      }
    }
    // A tree backed by a plain file: URI uses the raw-file DocumentFile, which appends the
    // extension for the MIME type itself. That tree therefore gets the name without its extension,
    // and other providers get the full name.
    if(URLUtil.isFileUrl(documentTreeDir.getUri().toString())) {
      realPdfFile = documentTreeDir.createFile(mime, FilenameUtils.removeExtension(fileName));
    } else {
      realPdfFile = documentTreeDir.createFile(mime, fileName);
    }

    // The PDF library writes to a filesystem path, so the PDF is built locally first and then
    // streamed into the document.
    File tmpPdfFile = FileUtil.pathForTempPdfFile();
    ExportUtil.writeDocumentToPdfFile(shareDocument, tmpPdfFile, fileSize);
    copyFileToDocumentFile(tmpPdfFile, realPdfFile);
    tmpPdfFile.delete();
    return realPdfFile;
  }

  /**
   * Builds one PDF page for each entry in pageList whose result image exists on disk. Pages
   * without an image are skipped and leave no blank page behind. The paper size, orientation,
   * margins and content mode come from the document and apply to every page. Any exception while
   * building a page frees the native document and aborts the whole export, so nothing is saved.
   * After saving, the native document is freed and the shared temporary compressed JPEG is
   * removed.
   */
  private static void writeDocumentToPdfFile(
      PSShareDocumentBean shareDocument, File pdfFile, PSGlobal.PSShareFileSize fileSize)
      throws PSException {
    PSDocument document = shareDocument.document;
    List<PSPage> pages = shareDocument.pageList;

    // The document's paperSizeID is looked up in the database and turned into a library page size
    // by getSize.
    PSPaperSize paperSize =
        PSStorage.defaultStorage().dbService().selectPSPaperSizeByID(shareDocument.document.paperSizeID);

    PdfDocument pdfDocument = new PdfDocument();
    pdfDocument.setCompressionMode(PdfDocument.CompressionMode.COMP_ALL);

    PdfPage.PageSize pageSize = getSize(paperSize);
    PSGlobal.PSDocumentPageContentMode contentMode = document.pageContentMode;
    float margLeft = document.pageMarginLeft;
    float margTop = document.pageMarginTop;
    float margRight = document.pageMarginRight;
    float margBottom = document.pageMarginBottom;

    for (int i = 0; i < pages.size(); i++) {
      try {
        PSPage page = pages.get(i);
        File fromFile = page.absoluteResultImagePath();
        if (fromFile.exists()) {

          PdfPage pdfPage = pdfDocument.addPage();
          String imgPath = fromFile.getAbsolutePath();
          BitmapFactory.Options options = new BitmapFactory.Options();
          // Only the image dimensions are read here, with no pixels allocated. They drive the
          // automatic orientation and the aspect-fit scaling. compressJPG re-encodes without
          // resizing, so these dimensions also hold for the compressed copy.
          options.inJustDecodeBounds = true;
          BitmapFactory.decodeFile(imgPath, options);
          int bitmapWidth = options.outWidth;
          int bitmapHeight = options.outHeight;

          PdfPage.PageDirection direction = PdfPage.PageDirection.PORTRAIT;

          // A landscape setting forces landscape, and auto picks landscape only when the image is
          // strictly wider than tall. A 3000 by 2000 image becomes landscape, while a square image
          // stays portrait.
          if (document.pageOrientation
              == PSGlobal.PSDocumentPageOrientation.kPSDocumentPageOrientationLandscape) {
            direction = PdfPage.PageDirection.LANDSCAPE;
          } else if (document.pageOrientation
              == PSGlobal.PSDocumentPageOrientation.kPSDocumentPageOrientationAuto) {
            direction =
                bitmapWidth > bitmapHeight
                    ? PdfPage.PageDirection.LANDSCAPE
                    : PdfPage.PageDirection.PORTRAIT;
          }

          // The size must be set before getWidth and getHeight are read, so that the page
          // dimensions already reflect the chosen direction.
          pdfPage.setSize(pageSize, direction);

          float pageWidth = pdfPage.getWidth();
          float pageHeight = pdfPage.getHeight();
          float drawWidth = 0;
          float drawHeight = 0;
          float drawX = 0;
          float drawY = 0;

          // For any size other than actual, the page image is re-encoded into the temporary
          // compress path and that copy is embedded instead. The path is requested again after
          // saving so the leftover copy can be deleted.
          if (fileSize != PSGlobal.PSShareFileSize.kPSShareFileSizeActual) {
            File pathForTempCompressFile = FileUtil.pathForTempCompressJPGFile();
            ExportUtil.compressJPG(
                page.absoluteResultImagePath(),
                pathForTempCompressFile,
                ExportUtil.getImageCompressionLevel(fileSize, page.jpgQuality));
            imgPath = pathForTempCompressFile.getAbsolutePath();
          }

          // The margins shrink the page to a content box. Without aspect fit, the image is
          // stretched to fill that box exactly. For example, a page reporting 600 by 800 with 20
          // on every side gives a 560 by 760 box drawn at (20, 20).
          pageWidth -= margLeft;
          pageWidth -= margRight;
          pageHeight -= margTop;
          pageHeight -= margBottom;
          drawWidth = pageWidth;
          drawHeight = pageHeight;
          drawX = margLeft;
          drawY = margTop;

          // Aspect fit applies the smaller of the two scale factors and centres the image in the
          // box. For a 500 by 800 box and a 1000 by 1000 image, scaleX is 0.5 and scaleY is 0.8.
          // The image is then drawn 500 by 500, offset 0 horizontally and 150 vertically within
          // the margins.
          if (contentMode == PSGlobal.PSDocumentPageContentMode.kPSDocumentPageContentModeAspectFit) {
            float scaleX = pageWidth / bitmapWidth;
            float scaleY = pageHeight / bitmapHeight;

            if (scaleX < scaleY) {
              drawWidth = pageWidth;
              drawHeight = bitmapHeight*scaleX;
            } else {
              drawWidth = bitmapWidth*scaleY;
              drawHeight = pageHeight;
            }

            drawX = margLeft+(pageWidth - drawWidth) / 2;
            drawY = margTop+(pageHeight - drawHeight) / 2;
          }

          // The image is loaded from imgPath, which holds the original result image or its
          // compressed copy, depending on the share size.
          PdfImage image = new PdfImage(pdfDocument, imgPath, false);
          image.drawImage(drawX, drawY, drawWidth, drawHeight);
        }
      } catch (Exception e) {
        // The native document is released before the exception leaves the method, because
        // saveToFile and the final destructAll below are never reached from this point.
        pdfDocument.destructAll();
        throw new PSException(e);
      }
    }

    try {
      pdfDocument.saveToFile(pdfFile.getAbsolutePath());
    } catch (IOException e) {
      pdfDocument.destructAll();
      throw new PSException(e);
    }

    pdfDocument.destructAll();
    File pathForTempCompressFile = FileUtil.pathForTempCompressJPGFile();
    if (pathForTempCompressFile.exists()) {
      pathForTempCompressFile.delete();
    }
  }

  /**
   * Writes one JPEG for each page marked process-completed and returns the files in pageList
   * order. The page number is the page's 1-based position among the document's normal-status page
   * IDs, so it matches the full document even when only some pages are shared. A page missing from
   * that list gets number 0. Clashes extend the name: with Scan_3.jpg present, the loop tries
   * Scan_3_2.jpg and then Scan_3_3.jpg.
   */
  public static ArrayList<File> writeJpgToDir(
      File dirFile,
      PSShareDocumentBean shareDocument,
      PSGlobal.PSShareFileSize fileSize,
      boolean overwriteExistingFile)
      throws PSException {
    String mime = PSMimeType.JPG;
    String ext = PSMimeType.getExtension(mime);
    List<PSPage> pages = shareDocument.pageList;
    ArrayList<File> jpgFiles = new ArrayList<>();
    List<Integer> pageIDs =
        PSStorage.defaultStorage().dbService().selectAllPageIdsInDocument(
            shareDocument.document.documentID, PSGlobal.PSItemStatus.kStatusNormal);

    for (PSPage page : pages) {
      // Pages that are not completed produce no file and no entry in the returned list.
      if (page.isProcessCompleted) {
        int pageNumber = 0;
        int pageIndex = pageIDs.indexOf(page.pageID);
        if (pageIndex >= 0) {
          pageNumber = pageIndex + 1;
        }
        File imgFile =
            new File(
                dirFile,
                shareDocument.outputFileNameWithOutExtention + "_" + pageNumber + "." + ext);

        if (!overwriteExistingFile) {
          int number = 1;
          while (imgFile.exists()) {
            number += 1;
            imgFile =
                new File(
                    dirFile,
                    shareDocument.outputFileNameWithOutExtention
                        + "_"
                        + pageNumber
                        + "_"
                        + number
                        + "."
                        + ext);
          }
        }

        writePSPageToJpgFile(page, imgFile, fileSize);
        jpgFiles.add(imgFile);
      }
    }
    return jpgFiles;
  }

  /**
   * Uses the same page numbering and clash naming as writeJpgToDir, checked with findFile in the
   * tree. Each page is rendered to its own temporary file, copied into a new entry and deleted
   * before the next page is handled.
   */
  public static ArrayList<DocumentFile> writeJpgToDocumentTreeDir(
      DocumentFile documentTreeDir,
      PSShareDocumentBean shareDocument,
      PSGlobal.PSShareFileSize fileSize,
      boolean overwriteExistingFile)
      throws PSException {
    String mime = PSMimeType.JPG;
    String ext = PSMimeType.getExtension(mime);
    List<PSPage> pages = shareDocument.pageList;
    ArrayList<DocumentFile> jpgFiles = new ArrayList<>();
    List<Integer> pageIDs =
        PSStorage.defaultStorage().dbService().selectAllPageIdsInDocument(
            shareDocument.document.documentID, PSGlobal.PSItemStatus.kStatusNormal);

    for (PSPage page : pages) {
      if (page.isProcessCompleted) {
        int pageNumber = 0;
        int pageIndex = pageIDs.indexOf(page.pageID);
        if (pageIndex >= 0) {
          pageNumber = pageIndex + 1;
        }
        String fileName = shareDocument.outputFileNameWithOutExtention + "_" + pageNumber + "." + ext;
        DocumentFile realJpgFile;
        if (overwriteExistingFile) {
          DocumentFile documentFile = documentTreeDir.findFile(fileName);
          if (documentFile != null) {
            documentFile.delete();
          }
        } else {
          int number = 1;
          while (documentTreeDir.findFile(fileName) != null) {
            number += 1;
            fileName =
                shareDocument.outputFileNameWithOutExtention
                    + "_"
                    + pageNumber
                    + "_"
                    + number
                    + "."
                    + ext;
          }
        }

        // The extension is dropped for a file: URI tree for the same reason as in
        // writePdfToDocumentTreeDir.
        if(URLUtil.isFileUrl(documentTreeDir.getUri().toString())) {
          realJpgFile = documentTreeDir.createFile(mime, FilenameUtils.removeExtension(fileName));
        } else {
          realJpgFile = documentTreeDir.createFile(mime, fileName);
        }

        File tmpJpgFile = FileUtil.pathForTempJpgFile();
        ExportUtil.writePSPageToJpgFile(page, tmpJpgFile, fileSize);
        copyFileToDocumentFile(tmpJpgFile, realJpgFile);
        tmpJpgFile.delete();
        jpgFiles.add(realJpgFile);
      }
    }
    return jpgFiles;
  }

  /**
   * The actual size is a byte-for-byte copy that doesn't preserve the source's modification time.
   * Any other size decodes and re-encodes the image at the quality from getImageCompressionLevel.
   */
  private static void writePSPageToJpgFile(
      PSPage page, File jpgFile, PSGlobal.PSShareFileSize fileSize) throws PSException {
    try {
      if (fileSize == PSGlobal.PSShareFileSize.kPSShareFileSizeActual) {
        FileUtils.copyFile(page.absoluteResultImagePath(), jpgFile, false);
      } else {
        ExportUtil.compressJPG(
            page.absoluteResultImagePath(),
            jpgFile,
            ExportUtil.getImageCompressionLevel(fileSize, page.jpgQuality));
      }
    } catch (PSException e) {
      throw e;
    } catch (Exception e) {
      throw new PSException(e);
    }
  }

  /**
   * Follows the same base name and _2, _3 clash rules as writePdfToDir, with the text extension.
   */
  public static File writeTxtToDir(
      File dirFile, PSShareDocumentBean shareDocument, boolean overwriteExistingFile)
      throws PSException {
    String mime = PSMimeType.TXT;
    String ext = PSMimeType.getExtension(mime);

    File txtFile = new File(dirFile, shareDocument.outputFileNameWithOutExtention + "." + ext);
    if (!overwriteExistingFile) {
      int number = 1;
      while (txtFile.exists()) {
        number += 1;
        txtFile =
            new File(
                dirFile,
                shareDocument.outputFileNameWithOutExtention + "_" + number + "." + ext);
      }
    }
    ExportUtil.writeDocumentToTxtFile(shareDocument, txtFile);
    return txtFile;
  }

  /**
   * Mirrors writePdfToDocumentTreeDir, covering delete-on-overwrite, the findFile clash loop, the
   * file: URI naming and the temporary file copy, but writes the OCR text instead of a PDF.
   */
  public static DocumentFile writeTxtToDocumentTreeDir(
      DocumentFile documentTreeDir, PSShareDocumentBean shareDocument, boolean overwriteExistingFile)
      throws PSException {
    String mime = PSMimeType.TXT;
    String ext = PSMimeType.getExtension(mime);
    String fileName = shareDocument.outputFileNameWithOutExtention + "." + ext;
    DocumentFile realTxtFile;
    if (overwriteExistingFile) {
      DocumentFile txtFile = documentTreeDir.findFile(fileName);
      if (txtFile != null) {
        txtFile.delete();
      }
    } else {
      int number = 1;
      while (documentTreeDir.findFile(fileName) != null) {
        number += 1;
        fileName =
            shareDocument.outputFileNameWithOutExtention + "_" + number + "." + ext;
      }
    }
    if(URLUtil.isFileUrl(documentTreeDir.getUri().toString())) {
      realTxtFile = documentTreeDir.createFile(mime, FilenameUtils.removeExtension(fileName));
    } else {
      realTxtFile = documentTreeDir.createFile(mime, fileName);
    }
    File tmpTxtFile = FileUtil.pathForTempTxtFile();
    ExportUtil.writeDocumentToTxtFile(shareDocument, tmpTxtFile);
    copyFileToDocumentFile(tmpTxtFile, realTxtFile);
    tmpTxtFile.delete();
    return realTxtFile;
  }

  /**
   * Writes the bean's OCR text as it stands, encoded in the platform default charset, and the file
   * holds only that text.
   */
  private static void writeDocumentToTxtFile(PSShareDocumentBean shareDocument, File txtFile)
      throws PSException {
    try {
      PrintWriter pw = new PrintWriter(new FileOutputStream(txtFile));
      try {
        pw.print(shareDocument.getOCRText());
        pw.flush();
      } catch (Exception e) {
        throw new PSException(e);
      } finally {
        pw.close();
      }
    } catch (PSException e) {
      throw e;
    } catch (Exception e) {
      throw new PSException(e);
    }
  }

  /**
   * Maps the stored paper size ID to a library page size. Any ID not listed here falls back to A4.
   */
  private static PdfPage.PageSize getSize(PSPaperSize paperSize) {
    if (paperSize.paperSizeID == 35) return PdfPage.PageSize.LETTER;
    else if (paperSize.paperSizeID == 4) return PdfPage.PageSize.A3;
    else if (paperSize.paperSizeID == 15) return PdfPage.PageSize.B5;
    else if (paperSize.paperSizeID == 6) return PdfPage.PageSize.A5;
    else if (paperSize.paperSizeID == 36) return PdfPage.PageSize.LEGAL;
    else if (paperSize.paperSizeID == 37) return PdfPage.PageSize.LEDGER;
    else if (paperSize.paperSizeID == 38) return PdfPage.PageSize.TABLIOD;
    else if (paperSize.paperSizeID == 39) return PdfPage.PageSize.EXECUTIVE;
    else if (paperSize.paperSizeID == 40) return PdfPage.PageSize.ANSI_C;
    else if (paperSize.paperSizeID == 41) return PdfPage.PageSize.ANSI_D;
    else if (paperSize.paperSizeID == 42) return PdfPage.PageSize.ANSI_E;
    else if (paperSize.paperSizeID == 14) return PdfPage.PageSize.B4;
    else if (paperSize.paperSizeID == 62) return PdfPage.PageSize.BUSINESS_CARD;
    return PdfPage.PageSize.A4;
  }

  /**
   * Adds the email settings only when the intent names an explicit component whose package is
   * found in the remote-config email app entry. Implicit intents are left unchanged.
   */
  public static void checkForePrepareIntentForEmail(Intent intent) {
    String packageName = null;
    if (intent.getComponent() != null) {
      packageName = intent.getComponent().getPackageName();
    }
    if (packageName != null
        && PSRemoteConfig.sharedInstance().apps_email.indexOf(packageName) >= 0) {
      prepareIntentForEmail(intent);
    }
  }

  /**
   * Turns a SENDTO intent into a SEND intent with the message/rfc822 type. Intents with any other
   * action are not touched.
   */
  public static void fixIntentForEmail(Intent intent) {
    if (Intent.ACTION_SENDTO.equals(intent.getAction())) {
      intent.setAction(Intent.ACTION_SEND);
      intent.setType("message/rfc822");
    }
  }

  /**
   * Reads the recipient and subject settings from the shared settings instance. The subject is
   * added untrimmed once its trimmed form is not empty.
   */
  public static void prepareIntentForEmail(Intent intent) {
    PSSettings settings = PSSettings.sharedInstance();

    // Blank settings leave the extra unset. Addresses are split on ';' as they are, with no
    // trimming of single entries, and handed on as the String[] mail apps read.
    if (settings.emailTo.trim().length() > 0) {
      String[] strings = settings.emailTo.split(";");
      intent.putExtra(Intent.EXTRA_EMAIL, strings);
    }
    if (settings.emailCc.trim().length() > 0) {
      String[] strings = settings.emailCc.split(";");
      intent.putExtra(Intent.EXTRA_CC, strings);
    }
    if (settings.emailBcc.trim().length() > 0) {
      String[] strings = settings.emailBcc.split(";");
      intent.putExtra(Intent.EXTRA_BCC, strings);
    }
    if (settings.emailSubject.trim().length() > 0) {
      intent.putExtra(Intent.EXTRA_SUBJECT, settings.emailSubject);
    }
  }

  /**
   * Adds the given subject only for apps listed in the remote-config entry for apps that need one,
   * using the same package lookup as checkForePrepareIntentForEmail.
   */
  public static void checkForeForAppNeedShareSubject(Intent intent, String subject) {
    String packageName = null;
    if (intent.getComponent() != null) {
      packageName = intent.getComponent().getPackageName();
    }
    if (packageName != null
        && PSRemoteConfig.sharedInstance().apps_share_need_subject.indexOf(packageName) >= 0) {
      intent.putExtra(Intent.EXTRA_SUBJECT, subject);
    }
  }

  /**
   * Returns a JPEG quality from 0 to 100. A page already saved at quality 100 gets milder
   * settings: medium 80, small 60, smallest 40. Any other page quality gets 60, 40 and 20. For
   * example, quality 90 at small gives 40. The actual size, or any other value, yields 100.
   */
  public static int getImageCompressionLevel(
      PSGlobal.PSShareFileSize fileSize, int quality) {
    int compression = 100;
    if (quality == 100) {
      if (fileSize == PSGlobal.PSShareFileSize.kPSShareFileSizeMedium) {
        compression = 80;
      } else if (fileSize == PSGlobal.PSShareFileSize.kPSShareFileSizeSmall) {
        compression = 60;
      } else if (fileSize == PSGlobal.PSShareFileSize.kPSShareFileSizeSmallest) {
        compression = 40;
      }
    } else {
      if (fileSize == PSGlobal.PSShareFileSize.kPSShareFileSizeMedium) {
        compression = 60;
      } else if (fileSize == PSGlobal.PSShareFileSize.kPSShareFileSizeSmall) {
        compression = 40;
      } else if (fileSize == PSGlobal.PSShareFileSize.kPSShareFileSizeSmallest) {
        compression = 20;
      }
    }
    return compression;
  }

  /**
   * Decodes the whole image at full resolution as ARGB_8888 and writes it back as JPEG at the
   * given quality to toFile. The pixel dimensions stay the same, and only the encoding quality
   * changes.
   */
  public static void compressJPG(File fromFile, File toFile, int compression)
      throws PSException {
    try {
      Bitmap bitmap = null;
      BitmapFactory.Options bitmapOptions = new BitmapFactory.Options();
      bitmapOptions.inJustDecodeBounds = false;
      bitmapOptions.inPurgeable = true;
      bitmapOptions.inPreferredConfig = Bitmap.Config.ARGB_8888;
      try {
        bitmap = BitmapFactory.decodeFile(fromFile.getAbsolutePath(), bitmapOptions);
      } catch (OutOfMemoryError e) {
        // retry once after asking for garbage collection
        e.printStackTrace();
        System.gc();
        bitmap = BitmapFactory.decodeFile(fromFile.getAbsolutePath(), bitmapOptions);
      }
      // The output is opened only after decoding, so a decode that runs out of memory twice leaves
      // no target file behind.
      FileOutputStream fos = new FileOutputStream(toFile);
      try {
        bitmap.compress(Bitmap.CompressFormat.JPEG, compression, fos);
        PSImageUtil.safeRecycledBitmap(bitmap);
      } catch (Exception e) {
        throw new PSException(e);
      } finally {
        try {
          fos.close();
        } catch (Exception e) {
        }
      }
    } catch (PSException e) {
      throw e;
    } catch (Exception e) {
      throw new PSException(e);
    }
  }

  /**
   * The timestamp has minute resolution, so two exports within the same minute get the same name.
   * Locale.US keeps the digits ASCII whatever the device locale is, and hyphens stand in for date
   * and time separators.
   */
  public static String generateDatedExportFileName() {
    return "AppFleetScanner" +
        new SimpleDateFormat("_yyyy-MM-dd_HH-mm", Locale.US).format(new Date()) +
        ".cl-bak";
  }

  /**
   * A fixed name, so each export made with it targets the same file name.
   */
  public static String generateStaticExportFileName() {
    return "AppFleetScanner.cl-bak";
  }

  /**
   * Asks the media scanner to index every given file. onDone(null) fires once the number of scan
   * callbacks equals the number of files submitted.
   */
  public static void addImagesGallery(final Context context, List<File> files,
                                      final BaseActivity.PSBaseDoneListener doneListener) {

    // add to images
    ArrayList<String> list = new ArrayList<>();
    for (File file : files) {
      list.add(file.getAbsolutePath());
    }

    // The expected count is captured once so the listener can tell when the final callback has
    // arrived.
    final int size = list.size();
    MediaScannerConnection.scanFile(context,
            list.toArray(new String[list.size()]),
            null,
            new MediaScannerConnection.OnScanCompletedListener() {
              // A counter kept on this listener instance, shared across all callbacks for this one
              // scan request.
              int doneCount = 0;

              @Override
              public void onScanCompleted(String path, Uri image_files) {
                Log.e("URI", "onScanCompleted: //" + image_files + "//" + path);
                // Overwritten on each callback, so it ends up holding the URI of whichever file
                // was scanned last.
                Share.image_files = image_files;
                doneCount += 1;
                if (doneCount == size) { // done
                  if (doneListener != null) {
                    doneListener.onDone(null);
                  }
                }
              }
            });
  }
}
