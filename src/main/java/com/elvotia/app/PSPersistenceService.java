/*
 * Keeps each document's folders and pages in step between files on disk and database rows. Every
 * page gets its own folder under the document folder, named from the current millisecond time and
 * a random six-digit suffix. A page is made either in two steps (prepareToPersistPage, then
 * confirmedToPersistPage or canceledToPersistPage) or in one step with _newPersistPage.
 * persistFinalImage later writes the processed JPEG and thumbnail and marks the page completed.
 * All database work goes through the DBService from PSStorage.defaultStorage(), and a new page's
 * index is the document's current maximum index plus one.
 */
package com.elvotia.app;

import android.graphics.Bitmap;
import android.net.Uri;

import com.elvotia.app.backend.DBService;
import com.elvotia.app.backend.PSStorage;
import com.elvotia.app.model.PSDocument;
import com.elvotia.app.model.PSPage;
import com.elvotia.app.util.FileUtil;
import com.elvotia.app.util.PSException;
import com.elvotia.app.util.PSImageUtil;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Random;

import org.apache.commons.io.FileUtils;

public class PSPersistenceService {
  /**
   * Created on first use by sharedInstance; the constructor is public, so separate instances can
   * still be made directly.
   */
  private static PSPersistenceService instance = null;

  public static final String kPerSistenceServiceCreateStoragePathError    = "Persistence error 100";
  public static final String kPerSistenceServiceWriteOriginalImageError   = "Persistence error 101";
  public static final String kPerSistenceServiceWriteOriginalImageThumbnailError  = "Persistence error 102";
  public static final String kPerSistenceServiceAddPageToDBError          = "Persistence error 103";
  public static final String kPerSistenceServiceAddDocumentToDBError      = "Persistence error 110";

  /**
   * Taking the class lock before the null check means concurrent first calls create only one
   * instance, at the cost of locking on every call.
   */
  public static PSPersistenceService sharedInstance() {
    synchronized (PSPersistenceService.class) {
      if (instance == null) {
        instance = new PSPersistenceService();
      }
      return  instance;
    }
  }

  public PSPersistenceService() {
  }

  public PSDocument persistNewFolder(String folderTitle, PSDocument rootDocument) throws PSException {
    return persistNewDocumentOrFolder(folderTitle, rootDocument, true);
  }

  public PSDocument persistNewDocument(String folderTitle, PSDocument rootDocument) throws PSException {
    return persistNewDocumentOrFolder(folderTitle, rootDocument, false);
  }

  /**
   * Creation and modify dates share one Date object. With a null rootDocument, directoryId keeps
   * whatever default PSDocument gives it, and the parent update below uses that value.
   */
  public PSDocument persistNewDocumentOrFolder(String documentTitle, PSDocument rootDocument, boolean isDir) throws PSException {
    Date date = new Date();
    PSDocument document = new PSDocument();
    document.documentTitle = documentTitle;
    document.dateCreate = date;
    document.dateModify = date;
    document.isDirectory = isDir;
    if (rootDocument != null) {
      document.directoryId = rootDocument.documentID;
    }
    PSStorage.defaultStorage().dbService().insertPSDocument(document);
    // Bumps the parent's modify date to the same timestamp as the new child.
    PSStorage.defaultStorage().dbService().updatePSDocumentDateModify(document.directoryId, date);
    return document;
  }

  /// use for get prepare page for processing
  public PSPage prepareToPersistPage(PSDocument document) {
    Date date = new Date();
    // For example, time 5000 and suffix 482913 give the folder name 5000_482913.
    String storagePath = date.getTime() + "_" +getSuffixRandomStorage();
    File storageFolderPath = new File(FileUtil.pathForDocumentFolder(), storagePath);
    storageFolderPath.mkdir();
    int pageIndex = PSStorage.defaultStorage().dbService().selectMaxPageIndexInDocument(document);
    PSPage page = new PSPage();
    page.storagePath = storagePath;
    page.dateCreate = date;
    page.dateModify = date;
    page.documentID = document.documentID;
    // The expected original file name is the folder name plus .jpg.
    page.originalFileName = storagePath + ".jpg";
    // The page goes after the highest existing index, so a maximum of 3 gives index 4.
    page.pageIndex = pageIndex + 1;
    return page;
  }

  /**
   * This is the second step after prepareToPersistPage. It decodes the original image with a 480
   * size argument and writes it as thumbnail.jpg at quality 70 in the page folder. Every failure
   * is wrapped in PSException, and the finally block recycles the bitmap and closes the stream
   * either way.
   */
  public void confirmedToPersistPage(PSPage page) throws PSException{
    Bitmap tnImage = PSImageUtil.decodeBitmapFile(page.absoluteOriginalImagePath().getAbsolutePath(), 480);
    try {
      FileOutputStream fos = new FileOutputStream(new File(new File(FileUtil.pathForDocumentFolder(), page.storagePath), "thumbnail.jpg"));
      try {
        tnImage.compress(Bitmap.CompressFormat.JPEG, 70, fos);
        // The row is inserted only after compress returns, so no row is written when the thumbnail
        // write throws.
        PSStorage.defaultStorage().dbService().insertPSPage(page);

      } catch (Exception e) {
        throw new PSException(e);
      } finally {
        try {
          PSImageUtil.safeRecycledBitmap(tnImage);
          fos.close();
        } catch (Exception e) {
          e.printStackTrace();
        }
      }
    } catch (Exception e) {
      throw new PSException(e);
    }

  }
  /**
   * Does prepareToPersistPage and confirmedToPersistPage in one call, using a caller-given
   * original file name. An image that cannot be decoded raises "Unsupported file type"; the outer
   * catch then wraps that PSException in another.
   */
  public PSPage _newPersistPage(PSDocument document, String originalFileName) throws PSException{
    try {
      Date date = new Date();
      String storagePath = date.getTime() + "_" +getSuffixRandomStorage();
      File storageFolderPath = new File(FileUtil.pathForDocumentFolder(), storagePath);
      storageFolderPath.mkdir();
      int pageIndex = PSStorage.defaultStorage().dbService().selectMaxPageIndexInDocument(document);
      PSPage page = new PSPage();
      page.storagePath = storagePath;
      page.dateCreate = date;
      page.dateModify = date;
      page.documentID = document.documentID;
      page.originalFileName = originalFileName;
      page.pageIndex = pageIndex + 1;
      Bitmap tnImage = PSImageUtil.decodeBitmapFile(page.absoluteOriginalImagePath().getAbsolutePath(), 480);
      if (tnImage == null) {
        throw new PSException("Unsupported file type");
      }
      try {
        FileOutputStream fos = new FileOutputStream(new File(storageFolderPath, "thumbnail.jpg"));
        try {
          tnImage.compress(Bitmap.CompressFormat.JPEG, 70, fos);
          PSStorage.defaultStorage().dbService().insertPSPage(page);
          return page;
        } catch (Exception e) {
          throw new PSException(e);
        } finally {
          try {
            PSImageUtil.safeRecycledBitmap(tnImage);
            fos.close();
          } catch (Exception e) {
            e.printStackTrace();
          }
        }
      } catch (Exception e) {
        throw new PSException(e);
      }
    } catch (Exception e) {
      throw new PSException(e);
    }

  }

  /**
   * Cancels a prepared page by recursively deleting its whole folder; nothing was written to the
   * database at the prepare step.
   */
  public void canceledToPersistPage(PSPage page) throws PSException {
    try {
      FileUtils.deleteDirectory(new File(FileUtil.pathForDocumentFolder(), page.storagePath));
    } catch (Exception e) {
      throw new PSException(e);
    }
  }

  ///  process image of each page
  ///  the result image uses the JPEG quality from settings,
  ///  the thumbnail always uses JPEG compression of 70%
  public boolean persistFinalImage(Bitmap pageImage, PSPage page) throws PSException{
    // The quality is read from settings once, used for the result JPEG, and recorded on the page.
    int jpgQuality = PSSettings.sharedInstance().getImageQualityValue();
    try {
      FileOutputStream fos = new FileOutputStream(page.absoluteResultImagePath());
      try {
        pageImage.compress(Bitmap.CompressFormat.JPEG, jpgQuality, fos);
        /// remove etag file if exist
        File etagFile = page.absoluteEtagFilePath();
        // Removes any etag file kept for the previous result image.
        if (etagFile.exists()) {
          etagFile.delete();
        }
        try {
          // The stream is closed before the file length is read below, so the size counts the
          // written bytes; the finally block closes it a second time.
          fos.close();
        } catch (IOException e) {
          e.printStackTrace();
        }

        /// persist thumbnail
        page.resultFileSize = page.absoluteResultImagePath().length();
        page.resultImageWidth = pageImage.getWidth();
        page.resultImageHeight = pageImage.getHeight();
        page.jpgQuality = jpgQuality;
        // The thumbnail is scaled from the in-memory processed bitmap, not decoded again from
        // disk.
        Bitmap tnImage = PSImageUtil.thumbnailImage(pageImage, 480);
        try {
          FileOutputStream fosTN = new FileOutputStream(page.absoluteThumbnailImagePath());
          try {
            tnImage.compress(Bitmap.CompressFormat.JPEG, 70, fosTN);
          } catch (Exception e) {
            throw new PSException(e);
          } finally {
            try {
              PSImageUtil.safeRecycledBitmap(tnImage);
              fosTN.close();
            } catch (IOException e) {
              e.printStackTrace();
            }
          }
        } catch (Exception e) {
          throw new PSException(e);
        }
        //// set completed flag when finishProcess
        PSGlobal.removeCache(Uri.parse("file://" + page.absoluteThumbnailImagePath().getAbsolutePath()));
        PSGlobal.removeCache(Uri.parse("file://" + page.absoluteResultImagePath().getAbsolutePath()));
        // The flag is set before the update so it is saved with the row, and it is reset in memory
        // if saving fails. The method still returns true in that case.
        page.isProcessCompleted = true;
        boolean saved = PSStorage.defaultStorage().dbService().updatePSPage(page, true);
        if (!saved) {
          page.isProcessCompleted = false;
        }
        return true;
      } catch (Exception e) {
        throw new PSException(e);
      } finally {
        try {
          fos.close();
        } catch (IOException e) {
          e.printStackTrace();
        }
      }
    } catch (Exception e) {
      throw new PSException(e);
    }
  }

  /**
   * Removes the page folder, the page row, and the original image when no other page uses it.
   * Returns true only if all three succeeded; a failed folder delete is logged and the other steps
   * still run.
   */
  public boolean deletePage(PSPage page) throws PSException{
    boolean result = true;
    boolean deletedPage = true;
    boolean deletedImage = true;
    if (FileUtil.deleteFolder(page.absoluteStoragePath()) == false) {
      PSGlobal.PSLog("error delete page storage path at: " + page.absoluteStoragePath());
      result = false;
    }
    deletedPage = PSStorage.defaultStorage().dbService().deletePSPage(page);
    /// delete the original image only when no other page still uses it
    if (page.isPrivateKeepOriginalImage()) {
      List<PSPage> pageList = PSStorage.defaultStorage().dbService().selectPagesByOriginalFilename(page.originalFileName);
      if (pageList.size() == 0) {
        deletedImage = new File(FileUtil.pathForOriginalImageFolder(), page.originalFileName).delete();
      }
    }
    PSGlobal.removeCache(Uri.parse("file://" + page.absoluteThumbnailImagePath().getAbsolutePath()));
    PSGlobal.removeCache(Uri.parse("file://" + page.absoluteResultImagePath().getAbsolutePath()));
    return result &&  deletedPage && deletedImage;


  }

  /**
   * Copies the whole page folder to a new one and inserts a clone of the page as the last page of
   * the target document. originalFileName is kept from the source, so both pages refer to one
   * original file, which is the sharing deletePage checks.
   */
  public PSPage copyPSPage(PSPage pageSource, PSDocument document) throws PSException {

    Date date = new Date();
    String storagePath = date.getTime() + "_" + getSuffixRandomStorage();
    File storageFolderPath = new File(FileUtil.pathForDocumentFolder(), storagePath);
    try {
      FileUtils.copyDirectory(pageSource.absoluteStoragePath(), storageFolderPath);
      DBService dbService = PSStorage.defaultStorage().dbService();
      PSPage newPage = pageSource.clone();
      newPage.documentID = document.documentID;
      newPage.storagePath = storagePath;
      newPage.dateCreate = date;
      newPage.dateModify = date;
      newPage.pageIndex = dbService.selectMaxPageIndexInDocument(document) + 1;
      dbService.insertPSPage(newPage);
      return newPage;
    } catch (IOException e) {
      throw new PSException(e);
    }
  }


  /**
   * nextInt(900000) gives 0 to 899999, so adding 100000 yields six digits, 100000 to 999999.
   */
  private int getSuffixRandomStorage() {
    Random rand = new Random();
    return rand.nextInt(900000) + 100000;
  }

  /**
   * A document trashes its normal-status pages. A folder first recurses into its children, then
   * trashes its own row. The return value is always true, whatever trashPageList or the recursive
   * calls report.
   */
  public boolean recursiveTrashDocumentOrFolder(PSDocument document, Date dateModify) throws PSException {
    boolean result = true;
    DBService dbService = PSStorage.defaultStorage().dbService();
    if (document.isDirectory == false) {
      List<PSPage> pageList = dbService.selectAllPageInDocument(document.documentID, PSGlobal.PSItemStatus.kStatusNormal);
      trashPageList(pageList, dateModify);
      return result;
    } else {
      List<PSDocument> subDocumentList = dbService.selectAllDocumentInDirectory(document);
      for (PSDocument item : subDocumentList) {
        recursiveTrashDocumentOrFolder(item, dateModify);
      }
      dbService.trashFolder(document.documentID, dateModify);
    }
    return result;
  }

  public boolean trashPage(PSPage page, Date dateModify) throws PSException {
    return PSStorage.defaultStorage().dbService().trashPSPage(page.pageID, dateModify);
  }

  public boolean trashPageList(List<PSPage> pageList, Date dateModify) throws PSException {
    return PSStorage.defaultStorage().dbService().trashPSPageList(pageList, dateModify);
  }

  /**
   * Restores the pages together with every ancestor folder of their documents. Each document id
   * and each folder id is passed only once, which the contains checks enforce.
   */
  public boolean untrashPageList(List<PSPage> pageList) throws PSException {
    List<Integer> docIdList = new ArrayList<>();
    /// collect the documents of all pages
    for (PSPage item : pageList) {
      int docId = item.documentID;
      if (docIdList.contains(docId) == false) {
        docIdList.add(docId);
      }
    }
    List<Integer> allFolderIdList = new ArrayList<>();
    /// collect all parent folders of these documents recursively
    for (int docId : docIdList) {
      List<Integer> folderIdList = new ArrayList<>();
      getParentFolderIdList(docId, folderIdList);
      for (int folderId : folderIdList) {
        if (allFolderIdList.contains(folderId) == false) {
          allFolderIdList.add(folderId);
        }
      }
    }
    return PSStorage.defaultStorage().dbService().untrashPageList(pageList, allFolderIdList);
  }

  /**
   * Follows directoryId upward and appends each ancestor, stopping at id 0 or a missing document.
   * For example, document 7 in folder 3 in folder 1 at the root gives [3, 1].
   */
  private void getParentFolderIdList(int documentId, List<Integer> folderIdList) {
    PSDocument document = PSStorage.defaultStorage().dbService().selectPSDocument(documentId);
    if (document != null) {
      int folderId = document.directoryId;
      if (folderId != 0) {
        folderIdList.add(folderId);
        getParentFolderIdList(folderId, folderIdList);
      }
    }
  }

  /**
   * Makes the processed result the page's original by copying it into the original-image folder as
   * storagePath plus .jpg and saving the new name. It does nothing unless processing is completed
   * and the result file exists.
   */
  public void copyResultImageAsOriginalImage(PSPage page) throws PSException {
    if (page.isProcessCompleted && page.isResultImageExist()) {
      try {
        String originalFileName = page.storagePath + ".jpg";
        FileUtils.copyFile(page.absoluteResultImagePath(), new File(FileUtil.pathForOriginalImageFolder(), originalFileName));
        page.originalFileName = originalFileName;
        PSStorage.defaultStorage().dbService().updatePSPage(page, false);
      } catch (Exception e) {
        throw new PSException(e);
      }
    }
  }

}
