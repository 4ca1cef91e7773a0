/*
 * Holds one document with the counts and sizes shown for it in a listing; equality goes only by
 * the document's documentID, so beans for the same document match in sets and maps whatever their
 * other fields hold.
 */
package com.elvotia.app.model.bean;

import com.elvotia.app.model.PSDocument;
import com.elvotia.app.model.PSPage;

public class PSDocumentInfoBean {

    public PSDocument document;
    public int pageCount;
    public int documentSize;
    public int folderElementSize;
    public int folderElementCount;
    public PSPage firstPage;
    public int searchPageCount;
    public int unfinishedCount;

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }

        if (obj instanceof PSDocumentInfoBean) {
            PSDocumentInfoBean psDocumentInfoBean = (PSDocumentInfoBean) obj;
            return this.document.documentID == psDocumentInfoBean.document.documentID;
        }

        return false;
    }

    @Override
    public int hashCode() {
        return this.document.documentID;
    }

}
