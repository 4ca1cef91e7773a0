/*
 * Describes one share request: share kind, output file type and size, the documents to share, a
 * temporary folder, flags and an optional Intent. The no-argument constructor seeds file type,
 * size and the overwrite flag from PSSettings. The counting and OCR helpers walk
 * shareDocumentBeanList and each bean's pageList, so those must be set before they are called. The
 * whole request can be parceled; the nested document beans reload their pages from storage when
 * read back.
 */
package com.elvotia.app.model.bean;

import android.content.Intent;
import android.os.Parcel;
import android.os.Parcelable;

import com.elvotia.app.PSGlobal;
import com.elvotia.app.PSSettings;
import com.elvotia.app.model.PSPage;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.PrintWriter;
import java.util.ArrayList;

public class PSShareObject implements Parcelable {

    public PSGlobal.PSShareType shareType;
    public PSGlobal.PSShareFileType shareFileType;
    public PSGlobal.PSShareFileSize shareFileSize;
    public ArrayList<PSShareDocumentBean> shareDocumentBeanList;
    public File tempShareFolder;
    public boolean overwriteExistingFile;
    public boolean justFileName;

    public Intent shareIntent;

    public PSShareObject() {
        shareFileType = PSSettings.sharedInstance().defaultShareFileType;
        shareFileSize = PSSettings.sharedInstance().defaultShareFileSize;
        overwriteExistingFile = PSSettings.sharedInstance().overwriteExistingFile;
    }

    /**
     * Needs shareDocumentBeanList to be set; a null list throws.
     */
    public int allDocumentCount() {
        return shareDocumentBeanList.size();
    }

    /**
     * Sums each bean's pageList size; for example, beans with 3 and 2 pages give 5.
     */
    public int allPageCount() {
        int nTotalCount = 0;
        for (PSShareDocumentBean shareDocument : shareDocumentBeanList) {
            nTotalCount += shareDocument.pageList.size();
        }
        return nTotalCount;
    }


    /**
     * Keeps list order; each bean's OCR text is rebuilt to make the test, so this costs a full OCR
     * join per document.
     */
    public ArrayList<PSShareDocumentBean> getOCRDocument() {

        ArrayList<PSShareDocumentBean> tmpDocumentList = new ArrayList<>();

        for (int i = 0; i < shareDocumentBeanList.size(); i++) {
            PSShareDocumentBean shareDocument = shareDocumentBeanList.get(i);
            if (shareDocument.hasOCRText()) {
                tmpDocumentList.add(shareDocument);
            }
        }

        return tmpDocumentList;
    }

    /**
     * Measures the encoded byte length of getAllOCRText, not its character count: PrintWriter
     * encodes with the default charset, UTF-8 on Android, so "héllo" counts as 6 bytes. Any
     * exception gives 0.
     */
    public long getShareDocumentOcrSize() {

        ByteArrayOutputStream baos = null;
        PrintWriter pw = null;

        try {
            baos = new ByteArrayOutputStream();
            pw = new PrintWriter(baos);
            pw.print(this.getAllOCRText());
            pw.flush();

            // The finally block still runs after this return and closes both streams.
            return baos.size();
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (pw != null) {
                pw.close();
            }

            if (baos != null) {
                try {
                    baos.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }

        return 0;
    }

    /**
     * Only documents that have OCR text are joined, one per line, and the result is trimmed, so
     * documents without OCR leave no blank lines.
     */
    public String getAllOCRText() {

        StringBuffer strText = new StringBuffer();

        ArrayList<PSShareDocumentBean> ocrDocumentList = getOCRDocument();

        strText.append("");
        for (int i = 0; i < ocrDocumentList.size(); i++) {
            PSShareDocumentBean documentObject = ocrDocumentList.get(i);
            strText.append(documentObject.getOCRText());
            strText.append("\n");
        }

        return strText.toString().trim();
    }

    /**
     * Counts documents that have OCR text by building the filtered list each time.
     */
    public int allOCRDocument() {
        return getOCRDocument().size();
    }

    /**
     * Adds resultFileSize over every page of every document; a null document list gives 0.
     */
    public long getActualFileSize() {
        long actualFileSize = 0;
        if (shareDocumentBeanList != null) {
            for (PSShareDocumentBean sDocument : shareDocumentBeanList) {
                for (PSPage psPage : sDocument.pageList) {
                    actualFileSize += psPage.resultFileSize;
                }
            }
        }

        return actualFileSize;
    }


    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Enums are written as ordinals, with -1 meaning null, so reordering an enum's constants
        // changes what an earlier parcel decodes to.
        dest.writeInt(this.shareType == null ? -1 : this.shareType.ordinal());
        dest.writeInt(this.shareFileType == null ? -1 : this.shareFileType.ordinal());
        dest.writeInt(this.shareFileSize == null ? -1 : this.shareFileSize.ordinal());
        // Each bean is written through its own writeToParcel, which sends page ids only.
        dest.writeTypedList(this.shareDocumentBeanList);
        dest.writeSerializable(this.tempShareFolder);
        dest.writeByte(this.overwriteExistingFile ? (byte) 1 : (byte) 0);
        dest.writeByte(this.justFileName ? (byte) 1 : (byte) 0);
        dest.writeParcelable(this.shareIntent, flags);
    }

    /**
     * Reads must follow exactly the order used in writeToParcel.
     */
    protected PSShareObject(Parcel in) {
        int tmpShareType = in.readInt();
        this.shareType = tmpShareType == -1 ? null : PSGlobal.PSShareType.values()[tmpShareType];
        int tmpShareFileType = in.readInt();
        this.shareFileType = tmpShareFileType == -1 ? null : PSGlobal.PSShareFileType.values()[tmpShareFileType];
        int tmpShareFileSize = in.readInt();
        this.shareFileSize = tmpShareFileSize == -1 ? null : PSGlobal.PSShareFileSize.values()[tmpShareFileSize];
        // Each element is rebuilt through PSShareDocumentBean.CREATOR, which queries storage for
        // its pages.
        this.shareDocumentBeanList = in.createTypedArrayList(PSShareDocumentBean.CREATOR);
        this.tempShareFolder = (File) in.readSerializable();
        this.overwriteExistingFile = in.readByte() != 0;
        this.justFileName = in.readByte() != 0;
        this.shareIntent = in.readParcelable(Intent.class.getClassLoader());
    }

    public static final Creator<PSShareObject> CREATOR = new Creator<PSShareObject>() {
        @Override
        public PSShareObject createFromParcel(Parcel source) {
            return new PSShareObject(source);
        }

        @Override
        public PSShareObject[] newArray(int size) {
            return new PSShareObject[size];
        }
    };
}
