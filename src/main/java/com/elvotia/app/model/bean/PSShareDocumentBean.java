/*
 * Carries one document's pages through an export. The write methods pass the bean to ExportUtil;
 * for plain directories they keep the returned output files in the path fields, while
 * document-tree writes keep nothing. OCR text of the pages is assembled on demand. When parceled,
 * the pages themselves are not written: only their ids go in, and the receiving side reloads the
 * pages from the database in the same id order.
 */
package com.elvotia.app.model.bean;

import android.os.Parcel;
import android.os.Parcelable;

import androidx.documentfile.provider.DocumentFile;

import com.elvotia.app.PSGlobal;
import com.elvotia.app.backend.PSStorage;
import com.elvotia.app.model.PSDocument;
import com.elvotia.app.model.PSPage;
import com.elvotia.app.util.ExportUtil;
import com.elvotia.app.util.PSException;
import com.elvotia.app.util.StringUtil;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class PSShareDocumentBean implements Parcelable {

    public PSDocument document;
    /**
     * Set by writePdfToDir or read back from a parcel; null otherwise.
     */
    public File pdfFilePath;
    public ArrayList<File> jpgFilePathList;
    public File txtFilePath;
    public String outputFileNameWithOutExtention;
    public List<PSPage> pageList;
    public List<Integer> pageIdList;

    public PSShareDocumentBean() {
    }

    public void writePdfToDir(File dir, PSGlobal.PSShareFileSize sharePageSize, boolean overwriteExistingFile) throws PSException {
        pdfFilePath = ExportUtil.writePdfToDir(dir, this, sharePageSize, overwriteExistingFile);
    }

    public void writeJpgToDir(File dir, PSGlobal.PSShareFileSize shareJpgSize, boolean overwriteExistingFile) throws PSException {
        jpgFilePathList = ExportUtil.writeJpgToDir(dir, this, shareJpgSize, overwriteExistingFile);
    }

    public void writeTxtToDir(File dir, boolean overwriteExistingFile) throws PSException {
        txtFilePath = ExportUtil.writeTxtToDir(dir, this, overwriteExistingFile);
    }

    /**
     * Unlike writePdfToDir, the result is not stored, so pdfFilePath keeps its previous value; the
     * JPG and TXT tree writers behave the same way.
     */
    public void writePdfToDocumentTree(DocumentFile folder, PSGlobal.PSShareFileSize sharePageSize, boolean overwriteExistingFile) throws PSException {
        ExportUtil.writePdfToDocumentTreeDir(folder, this, sharePageSize, overwriteExistingFile);
    }

    public void writeJpgToDocumentTree(DocumentFile folder, PSGlobal.PSShareFileSize shareJpgSize, boolean overwriteExistingFile) throws PSException {
        ExportUtil.writeJpgToDocumentTreeDir(folder, this, shareJpgSize, overwriteExistingFile);
    }

    public void writeTxtToDocumentTree(DocumentFile folder, boolean overwriteExistingFile) throws PSException {
        ExportUtil.writeTxtToDocumentTreeDir(folder, this, overwriteExistingFile);
    }

    /**
     * Only pages whose OCR is done contribute, one line per page. The final trim removes the
     * trailing newline and edge whitespace, so a document with no OCR pages yields "".
     */
    public String getOCRText() {
        StringBuffer strText = new StringBuffer();

        strText.append("");
        for (int i = 0; i < pageList.size(); i++) {
            PSPage pageObject = pageList.get(i);
            if (pageObject.isOcrDone()) {
                strText.append(pageObject.ocr);
                strText.append("\n");
            }
        }

        return strText.toString().trim();
    }

    /**
     * Rebuilds the whole OCR string on every call just to test whether it is empty.
     */
    public boolean hasOCRText() {
        return !StringUtil.isEmpty(getOCRText());
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * The field order here must match the Parcel constructor exactly, because a Parcel is read
     * back by position.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeParcelable(this.document, flags);
        dest.writeSerializable(this.pdfFilePath);
        dest.writeList(this.jpgFilePathList);
        dest.writeSerializable(this.txtFilePath);
        dest.writeString(this.outputFileNameWithOutExtention);

        // pageIdList is rebuilt from pageList on every write, so any ids set directly are
        // replaced; a null pageList writes an empty id list.
        pageIdList = new ArrayList<>();
        if (pageList != null) {
            for (int i = 0; i < pageList.size(); i++) {
                pageIdList.add(pageList.get(i).pageID);
            }
        }

        dest.writeList(this.pageIdList);
    }

    public static final Parcelable.Creator<PSShareDocumentBean> CREATOR = new Parcelable.Creator<PSShareDocumentBean>() {
        @Override
        public PSShareDocumentBean createFromParcel(Parcel source) {
            return new PSShareDocumentBean(source);
        }

        @Override
        public PSShareDocumentBean[] newArray(int size) {
            return new PSShareDocumentBean[size];
        }
    };

    /**
     * Reads the fields back in the order they were written. The pages come from a database query
     * here, not from the parcel, so creating the bean from a parcel touches storage.
     */
    protected PSShareDocumentBean(Parcel in) {
        this.document = in.readParcelable(PSDocument.class.getClassLoader());
        this.pdfFilePath = (File) in.readSerializable();
        this.jpgFilePathList = new ArrayList<>();
        in.readList(this.jpgFilePathList, File.class.getClassLoader());
        this.txtFilePath = (File) in.readSerializable();
        this.outputFileNameWithOutExtention = in.readString();

        this.pageIdList = new ArrayList<>();
        in.readList(this.pageIdList, Integer.class.getClassLoader());

        this.pageList = new ArrayList<>();

        // Reload the pages from the database, keeping the parceled id order.
        List<PSPage> sourceList = PSStorage.defaultStorage().dbService().selectPagesByIdList(this.pageIdList);
        // One probe page is reused for every id; indexOf matches it against the query results
        // through PSPage.equals, with only the probe's pageID changed on each pass.
        PSPage findPage = new PSPage();
        for (int i = 0; i < this.pageIdList.size(); i++) {
            findPage.pageID = this.pageIdList.get(i);
            int index = sourceList.indexOf(findPage);
            // Ids the query did not return are skipped, so pageList can end up shorter than
            // pageIdList while still keeping the parceled order.
            if (index >= 0) {
                this.pageList.add(sourceList.get(index));
            }
        }

    }
}
