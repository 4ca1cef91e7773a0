/*
 * Represents one scanned page as a database row, a Parcel payload and a folder of files on disk.
 * Rows are read by the Cursor constructor in a fixed 23-column positional order and written back
 * by getContentValue as named columns. The Parcelable pair writes and reads the same fields in one
 * matching order. Every file location derives from storagePath under the document folder. The
 * border-detection data in documentProcessInfo is loaded lazily from process.info as Gson JSON and
 * saved back there, including by writeToParcel, so a page rebuilt from a Parcel can reload it from
 * disk.
 */
package com.elvotia.app.model;

import android.content.ContentValues;
import android.database.Cursor;
import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.Gson;
import com.google.gson.annotations.SerializedName;
import com.elvotia.app.PSGlobal;
import com.elvotia.app.PSGlobal.PSItemStatus;
import com.elvotia.app.PSGlobal.PSPageFileType;
import com.elvotia.app.util.FileUtil;
import com.elvotia.app.util.PSException;
import com.elvotia.app.util.PSImageUtil;
import com.elvotia.app.util.StringUtil;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.util.Date;

import org.apache.commons.io.IOUtils;

public class PSPage implements Parcelable{
    public final static String TABLE_NAME = "page";

    // column field count
    public static int columnCount = 23;

    @SerializedName("id")
    public int pageID;

    @SerializedName("path")
    public String storagePath;

    @SerializedName("created")
    public Date dateCreate;

    @SerializedName("modified")
    public Date dateModify;

    @SerializedName("pageIndex")
    public int pageIndex;

    @SerializedName("docId")
    public int documentID;

    @SerializedName("keyword")
    public String searchKeyword = "";

    @SerializedName("done")
    public boolean isProcessCompleted = false;

    @SerializedName("raw")
    public String originalFileName;

    @SerializedName("size")
    public long resultFileSize = 0;
    @SerializedName("width")
    public int resultImageWidth = 0;
    @SerializedName("height")
    public int resultImageHeight = 0;

    @SerializedName("iOpt")
    public int iOpt;

    @SerializedName("cOpt")
    public String cOpt;

    @SerializedName("note")
    public String note = "";
    @SerializedName("ocr")
    public String ocr = "";
    @SerializedName("name")
    public String title = "";

    @SerializedName("dateOCR")
    public Date dateOCR;
    @SerializedName("dateNote")
    public Date dateNote;

    @SerializedName("jpgQ")
    public int jpgQuality;

    @SerializedName("fileType")
    public PSGlobal.PSPageFileType fileType;

    @SerializedName("status")
    public PSGlobal.PSItemStatus status;

    @SerializedName("dateTrash")
    public Date dateTrash;

    /**
     * Not stored in the page table or the Parcel; stays null until set or until
     * getDocumentProcessInfo reads it from process.info.
     */
    private PSDocumentProcessInfo documentProcessInfo;

    /**
     * Sets the same defaults as the field initialisers, plus JPG and kStatusNormal. Dates, paths
     * and ids stay null or zero and must be filled in before getContentValue, which calls getTime
     * on both the creation and the modification date.
     */
    public PSPage() {
        searchKeyword = "";
        isProcessCompleted = false;
        resultFileSize = 0;
        resultImageWidth = 0;
        resultImageHeight = 0;
        note = "";
        ocr = "";
        title = "";
        fileType = PSPageFileType.JPG;
        status = PSItemStatus.kStatusNormal;
    }

    public PSPage(Cursor cursor) {
        this(cursor,0);
    }

    /**
     * Reads columns strictly by position starting at startColumnIndex, so the SELECT must list
     * them in exactly this order. For example, with startColumnIndex 8 the page id is column 8 and
     * status is column 30. Here ocr is read before note.
     */
    public PSPage(Cursor cursor, int startColumnIndex) {
        int index = startColumnIndex;
        pageID = cursor.getInt(index++);
        storagePath = cursor.getString(index++);
        dateCreate = new Date(cursor.getLong(index++));
        dateModify = new Date(cursor.getLong(index++));
        searchKeyword = cursor.getString(index++);
        pageIndex = cursor.getInt(index++);
        isProcessCompleted = cursor.getInt(index++) != 0;
        documentID = cursor.getInt(index++);
        originalFileName = cursor.getString(index++);
        resultFileSize = cursor.getLong(index++);
        resultImageWidth = cursor.getInt(index++);
        resultImageHeight = cursor.getInt(index++);
        ocr = cursor.getString(index++);
        note = cursor.getString(index++);
        // A SQL NULL leaves dateOCR null instead of becoming the epoch that getLong would return,
        // and index still advances past the column either way.
        if (!cursor.isNull(index)) {
            dateOCR = new Date(cursor.getLong(index));
        }
        index++;
        if (!cursor.isNull(index)) {
            dateNote = new Date(cursor.getLong(index));
        }
        index++;
        title = cursor.getString(index++);
        jpgQuality = cursor.getInt(index++);
        // Defaulting to JPG first means a stored ordinal outside the enum range, where the array
        // lookup throws, keeps JPG instead of failing the whole row.
        fileType = PSPageFileType.JPG;
        try {
            fileType =  PSPageFileType.values()[cursor.getInt(index)];
        }catch (Exception ec){
        }
        index++;
        dateTrash = cursor.isNull(index) ? null : new Date(cursor.getLong(index));
        index++;
        iOpt = cursor.getInt(index++);
        cOpt = cursor.getString(index++);
        // Same fallback as fileType: an out-of-range ordinal leaves kStatusNormal, and the
        // exception is only printed.
        status = PSItemStatus.kStatusNormal;
        try {
            status = PSItemStatus.values()[cursor.getInt(index)];
        }catch (Exception ec){
            ec.printStackTrace();
        }
    }


    /**
     * Builds the insert or update values keyed by column name, so their order does not matter
     * here. Booleans and enums are stored as the integer forms the Cursor constructor decodes;
     * enums are stored by ordinal, so reordering either enum changes what stored rows mean.
     */
    public ContentValues getContentValue() {

        ContentValues contentValues = new ContentValues();
        contentValues.put("i_page_id", pageID);
        contentValues.put("c_storage_path", storagePath);
        contentValues.put("i_date_create", dateCreate.getTime());
        contentValues.put("i_date_modify", dateModify.getTime());
        contentValues.put("c_search_keyword", searchKeyword);
        contentValues.put("i_page_index", pageIndex);
        contentValues.put("b_is_process_completed", isProcessCompleted);
        contentValues.put("i_document_id", documentID);
        contentValues.put("c_original_file_name", originalFileName);
        contentValues.put("i_result_file_size", resultFileSize);
        contentValues.put("i_result_image_width", resultImageWidth);
        contentValues.put("i_result_image_height", resultImageHeight);
        contentValues.put("c_note", note);
        contentValues.put("c_ocr", ocr);
        // Null dates are left out rather than written as NULL, so an update keeps the existing
        // column value and an insert falls back to the column default.
        if (dateOCR != null) {
            contentValues.put("i_date_ocr", dateOCR.getTime());
        }
        if (dateNote != null) {
            contentValues.put("i_date_note", dateNote.getTime());
        }
        contentValues.put("c_title", title);
        contentValues.put("i_jpg_quality", jpgQuality);
        // fileType and status must be non-null here, but the Parcel constructor can leave them
        // null when the sender had null.
        contentValues.put("i_file_type", fileType.ordinal());
        if (dateTrash != null) {
            contentValues.put("i_date_trash", dateTrash.getTime());
        }
        contentValues.put("i_opt",iOpt);
        contentValues.put("c_opt",cOpt);
        contentValues.put("i_status",status.ordinal());


        return contentValues;
    }


    /**
     * Copies every persisted field. The Date objects are shared, not duplicated, and
     * documentProcessInfo is not copied, so the clone reloads it from process.info on its first
     * getDocumentProcessInfo call.
     */
    @Override
    public PSPage clone() {
        PSPage tmp = new PSPage();
        tmp.pageID = pageID;
        tmp.storagePath = storagePath;
        tmp.dateCreate = dateCreate;
        tmp.dateModify = dateModify;
        tmp.searchKeyword = searchKeyword;
        tmp.pageIndex = pageIndex;
        tmp.documentID = documentID;
        tmp.isProcessCompleted = isProcessCompleted;
        tmp.originalFileName = originalFileName;
        tmp.resultFileSize = resultFileSize;
        tmp.resultImageWidth = resultImageWidth;
        tmp.resultImageHeight = resultImageHeight;
        tmp.note = note;
        tmp.ocr = ocr;
        tmp.dateOCR = dateOCR;
        tmp.dateNote = dateNote;
        tmp.title = title;
        tmp.jpgQuality = jpgQuality;
        tmp.fileType = fileType;
        tmp.dateTrash = dateTrash;
        tmp.iOpt = iOpt;
        tmp.cOpt = cOpt;
        tmp.status = status;
        return tmp;
    }

    /**
     * Equality uses only pageID, so two instances of the same row are equal whatever their other
     * fields hold. hashCode returns the id to stay consistent with this.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof PSPage)) return false;

        return pageID == ((PSPage) o).pageID;
    }

    @Override
    public int hashCode() {
        return pageID;
    }


    /**
     * storagePath is relative to the document folder; the thumbnail, result, etag and process.info
     * files all sit inside this directory.
     */
    public File absoluteStoragePath() {
        return new File(FileUtil.pathForDocumentFolder(),storagePath);
    }

    /**
     * A leading slash marks originalFileName as an absolute path used as is; any other value is a
     * name inside the private original-image folder. originalFileName must not be null here.
     */
    public boolean isPrivateKeepOriginalImage() {
        return !originalFileName.startsWith("/");
    }

    public File absoluteOriginalImagePath() {
        if(isPrivateKeepOriginalImage()) {
            return new File(FileUtil.pathForOriginalImageFolder(),originalFileName);
        } else {
            return new File(originalFileName);
        }
    }

    /**
     * The file must exist and PSImageUtil.isBitmap must also accept it, so a file that is present
     * but not accepted counts as missing.
     */
    public boolean isOriginalImageExist() {
        return absoluteOriginalImagePath().exists() && PSImageUtil.isBitmap(absoluteOriginalImagePath());
    }

    public boolean isResultImageExist() {
        return absoluteResultImagePath().exists();
    }

    public File absoluteThumbnailImagePath() {
        return new File(absoluteStoragePath(),"thumbnail.jpg");
    }

    public File absoluteResultImagePath() {
        return new File(absoluteStoragePath(),"result.jpg");
    }

    public File absoluteEtagFilePath() {
        return new File(absoluteStoragePath(),"etag.json");
    }

    public boolean isOcrDone() { return !StringUtil.isEmpty(ocr); }

    public boolean isNoteDone() { return !StringUtil.isEmpty(note); }

    public File absoluteDetectBorderInfoPath() {
        return new File(absoluteStoragePath(),"process.info");
    }


    /**
     * Loads on the first call, and only when process.info exists. A read failure is printed and
     * null is returned; because the field stays null, a later call tries again.
     */
    public PSDocumentProcessInfo getDocumentProcessInfo() {
        if(documentProcessInfo == null && isAlreadyDetectBorder()) {
            try {
                readDocumentProcessInfo();
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
        return documentProcessInfo;
    }

    public void setDocumentProcessInfo(PSDocumentProcessInfo documentProcessInfo) {
        this.documentProcessInfo = documentProcessInfo;
    }

    private boolean isAlreadyDetectBorder() {
        return absoluteDetectBorderInfoPath().exists();
    }

    /**
     * Returns false when Gson yields null, as it does for an empty file, and wraps any I/O or
     * parse error in PSException. Both streams are closed in finally whatever the outcome.
     * Decoding uses the platform default charset, the same one writeDocumentProcessInfo encodes
     * with.
     */
    private boolean readDocumentProcessInfo() throws PSException {
        FileInputStream inputStream = null;
        Reader reader = null;

        try {
            inputStream = new FileInputStream(absoluteDetectBorderInfoPath());
            reader = new InputStreamReader(inputStream);
            Gson gson = new Gson();
            documentProcessInfo =  gson.fromJson(reader, PSDocumentProcessInfo.class);
            return  documentProcessInfo != null;
        } catch (Exception ex) {
            throw new PSException(ex);
        } finally {
            IOUtils.closeQuietly(inputStream);
            IOUtils.closeQuietly(reader);
        }
    }

    /**
     * Returns false without touching the file when nothing is loaded; otherwise it overwrites
     * process.info with the JSON and returns true. Serialisation and write errors are both
     * rethrown as PSException.
     */
    public boolean writeDocumentProcessInfo() throws PSException {
        if(documentProcessInfo == null) {
            return false;
        }
        String json = "";
        try {
            Gson gson = new Gson();
            json =  gson.toJson(documentProcessInfo);
        } catch (Exception ex) {
            throw new PSException(ex);
        }
        FileOutputStream outputStream = null;
        try {
            outputStream = new FileOutputStream(absoluteDetectBorderInfoPath());
            outputStream.write(json.getBytes());
            outputStream.flush();

            return  true;
        } catch (Exception ex) {
            throw new PSException(ex);
        } finally {
            IOUtils.closeQuietly(outputStream);
        }
    }

    public static final Creator<PSPage> CREATOR = new Creator<PSPage>() {
        @Override
        public PSPage createFromParcel(Parcel in) {
            return new PSPage(in);
        }

        @Override
        public PSPage[] newArray(int size) {
            return new PSPage[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * This field order is the contract with the Parcel constructor and must change in step with
     * it. Null dates, fileType and status are encoded as -1, and the boolean is written as one
     * byte.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(pageID);
        dest.writeString(storagePath);
        dest.writeLong(dateCreate != null ? dateCreate.getTime() : -1);
        dest.writeLong(dateModify != null ? dateModify.getTime() : -1);
        dest.writeString(searchKeyword);
        dest.writeInt(pageIndex);
        dest.writeInt(documentID);
        dest.writeByte((byte) (isProcessCompleted ? 1 : 0));
        dest.writeString(originalFileName);
        dest.writeLong(resultFileSize);
        dest.writeInt(resultImageWidth);
        dest.writeInt(resultImageHeight);
        dest.writeString(note);
        dest.writeString(ocr);
        dest.writeLong(dateOCR != null ? dateOCR.getTime() : -1);
        dest.writeLong(dateNote != null ? dateNote.getTime() : -1);
        dest.writeString(title);
        dest.writeInt(jpgQuality);
        dest.writeInt(fileType == null ? -1 : fileType.ordinal());
        dest.writeLong(dateTrash != null ? dateTrash.getTime() : -1);
        dest.writeInt(iOpt);
        dest.writeString(cOpt);
        dest.writeInt(status != null ? status.ordinal() : -1);
        // The Parcel does not carry documentProcessInfo, so it is flushed to process.info here for
        // the receiver to read back lazily. A failure is only printed, and the parcel contents are
        // unaffected.
        try {
            writeDocumentProcessInfo();
        } catch (Exception ec) {
            ec.printStackTrace();
        }
    }


    /**
     * Mirrors writeToParcel read for read, turning each -1 back into null. Unlike the other
     * constructors, which always set defaults, this one can leave fileType or status null.
     */
    protected PSPage(Parcel in) {
        pageID = in.readInt();
        storagePath = in.readString();
        long tmpDateCreate = in.readLong();
        dateCreate = tmpDateCreate == -1 ? null : new Date(tmpDateCreate);
        long tmpDateModify = in.readLong();
        dateModify = tmpDateModify == -1 ? null : new Date(tmpDateModify);
        searchKeyword = in.readString();
        pageIndex = in.readInt();
        documentID = in.readInt();
        isProcessCompleted = in.readByte() != 0;
        originalFileName = in.readString();
        resultFileSize = in.readLong();
        resultImageWidth = in.readInt();
        resultImageHeight = in.readInt();
        note = in.readString();
        ocr = in.readString();
        long tmpDateOCR = in.readLong();
        dateOCR = tmpDateOCR == -1 ? null : new Date(tmpDateOCR);
        long tmpDateNote = in.readLong();
        dateNote = tmpDateNote == -1 ? null : new Date(tmpDateNote);
        title = in.readString();
        jpgQuality = in.readInt();
        int tmpFileType = in.readInt();
        fileType = tmpFileType == -1 ? null : PSPageFileType.values()[tmpFileType];
        long tmpDateTrash = in.readLong();
        dateTrash = tmpDateTrash == -1 ? null : new Date(tmpDateTrash);
        iOpt = in.readInt();
        cOpt = in.readString();
        int tmpStatus = in.readInt();
        status = tmpStatus == -1 ? null : PSItemStatus.values()[tmpStatus];
    }
}
