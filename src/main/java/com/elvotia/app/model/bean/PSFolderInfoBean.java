/*
 * Builds a folder view over a flat list of document beans, where each document names its parent
 * folder through directoryId. The constructor gets the folder id for the given document from
 * FileUtil and then, each step optional, builds a slash-joined title path by walking parent links
 * up through the list, totals the size and file count of everything beneath the folder, and trims
 * the list in place to the folder's direct children. Totals are computed before trimming because
 * they need the deeper descendants that trimming removes.
 */
package com.elvotia.app.model.bean;

import android.util.Log;

import com.elvotia.app.model.PSDocument;
import com.elvotia.app.util.FileUtil;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang3.StringUtils;

public class PSFolderInfoBean {


    /**
     * This is the caller's own list reference, so removals made by filterDir are visible to the
     * caller.
     */
    public List<PSDocumentInfoBean> documentInfoBeanList;
    public String folderPath;
    public int folderElementSize;
    public int folderElementCount;

    /**
     * Step order matters: getDirectoryInfo and getFolderPath look up entries that filterDir would
     * drop, so filtering runs last.
     */
    private PSFolderInfoBean(PSDocument document, List<PSDocumentInfoBean> documentInfoBeanList, boolean includePath, boolean filterByDir, boolean includeDirInfo) {
        this.documentInfoBeanList = documentInfoBeanList;

        Log.e("MODEL", "PSFolderInfoBean: " + this.documentInfoBeanList.size());
        Log.e("MODEL", "PSFolderInfoBean: " + documentInfoBeanList.size());

        int dirId = FileUtil.getDirectoryId(document);

        if (includePath) {
            this.folderPath = getFolderPath(dirId);
        }

        if (includeDirInfo) {
            getDirectoryInfo(dirId);
        }

        if (filterByDir) {
            filterDir(dirId);
        }
    }

    public static PSFolderInfoBean parse(PSDocument document, List<PSDocumentInfoBean> documentInfoBeanList, boolean includePath, boolean filterByDir, boolean includeDirInfo) {
        return new PSFolderInfoBean(document, documentInfoBeanList, includePath, filterByDir, includeDirInfo);
    }

    /**
     * Walks up by prepending each ancestor, so the list ends root-first; a dirId of 0, or an id
     * not found in the list, stops the walk. For example, folder 7 inside folder 3 inside root 0
     * gives [doc3, doc7].
     */
    private void getPath(List<PSDocument> list, int dirId) {
        if (dirId != 0) {
            for (PSDocumentInfoBean documentInfoBean : documentInfoBeanList) {
                if (documentInfoBean.document.documentID == dirId) {
                    list.add(0, documentInfoBean.document);
                    getPath(list, documentInfoBean.document.directoryId);
                    return;
                }
            }

        }
    }

    /**
     * Joins the ancestor titles with "/": in the example above, titles A for doc3 and B for doc7
     * give "A/B", and an empty ancestor list gives an empty string.
     */
    private String getFolderPath(int dirId) {

        ArrayList<PSDocument> list = new ArrayList<>();
        getPath(list, dirId);

        ArrayList<String> strings = new ArrayList<>();
        for (PSDocument document : list) {
            strings.add(document.documentTitle);
        }

        return StringUtils.join(strings, "/");
    }

    /**
     * Accumulates into this bean's totals over direct children of dirId: a file adds its
     * documentSize and counts as one, while a subfolder is totalled first and then adds its own
     * totals.
     */
    private void getDirectoryInfo(int dirId) {

        for (PSDocumentInfoBean documentInfoBean : documentInfoBeanList) {
            if (documentInfoBean.document.directoryId == dirId) {
                if (documentInfoBean.document.isDirectory) {
                    getDirectoryInfo(documentInfoBean);
                    folderElementSize += documentInfoBean.folderElementSize;
                    folderElementCount += documentInfoBean.folderElementCount;
                } else {
                    folderElementSize += documentInfoBean.documentSize;
                    folderElementCount += 1;
                }
            }
        }
    }

    /**
     * Same recursive walk for a subfolder bean, adding into that bean's folderElementSize and
     * folderElementCount; these fields are added to, not reset, so they start from whatever the
     * bean already held.
     */
    private void getDirectoryInfo(PSDocumentInfoBean folderInfoBean) {

        for (PSDocumentInfoBean documentInfoBean : documentInfoBeanList) {
            if (documentInfoBean.document.directoryId == folderInfoBean.document.documentID) {
                if (documentInfoBean.document.isDirectory) {
                    getDirectoryInfo(documentInfoBean);
                    folderInfoBean.folderElementSize += documentInfoBean.folderElementSize;
                    folderInfoBean.folderElementCount += documentInfoBean.folderElementCount;
                } else {
                    folderInfoBean.folderElementSize += documentInfoBean.documentSize;
                    folderInfoBean.folderElementCount += 1;
                }
            }
        }
    }

    private void filterDir(int dirId) {

        // Iterates backward so that removing an element does not shift the indices still to be
        // visited.
        for (int i = documentInfoBeanList.size() - 1; i >= 0; i--) {
            PSDocumentInfoBean documentInfoBean = documentInfoBeanList.get(i);
            if (documentInfoBean.document.directoryId != dirId) {
                // remove(Object) finds the element through PSDocumentInfoBean.equals, that is, by
                // documentID.
                documentInfoBeanList.remove(documentInfoBean);
            }
        }
    }

}
