/*
 * Groups the trashed pages of one document and answers its first page, trash date and total size
 * from pageList; two beans are equal when they share both document id and trash date.
 */
package com.elvotia.app.model.bean;

import com.elvotia.app.model.PSDocument;
import com.elvotia.app.model.PSPage;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class PSTrashDocumentInfoBean {

    public PSDocument document;
    /**
     * -1 means "not yet computed": getDocumentSize sums resultFileSize once and caches the total,
     * so pages added to the list later are not counted.
     */
    public long documentSize = -1;
    public List<PSPage> pageList = new ArrayList<>();

    /**
     * Throws on an empty pageList; getDateTrash likewise reads the first page.
     */
    public PSPage getFirstPage() {
        return pageList.get(0);
    }

    public Date getDateTrash() {
        return pageList.get(0).dateTrash;
    }

    public long getDocumentSize() {
        if (documentSize == -1) {
            documentSize = 0;
            for (PSPage psPage : pageList) {
                documentSize += psPage.resultFileSize;
            }
        }

        return documentSize;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }

        if (obj instanceof PSTrashDocumentInfoBean) {
            PSTrashDocumentInfoBean trashDocumentInfoBean = (PSTrashDocumentInfoBean) obj;
            if (this.document.documentID == trashDocumentInfoBean.document.documentID) {
                // Two null dates count as equal, while a null date against a set date does not.
                if (trashDocumentInfoBean.getDateTrash() == null || getDateTrash() == null) {
                    return trashDocumentInfoBean.getDateTrash() == null && getDateTrash() == null;
                }
                return getDateTrash().equals(trashDocumentInfoBean.getDateTrash());
            }
        }

        return false;
    }

    @Override
    public int hashCode() {
        return this.document.documentID;
    }

}
