/*
 * Holds a page's id with its model and image etags. Equality and hashing use only pageId, so
 * entries with the same id but different etags count as equal in sets and maps.
 */
package com.elvotia.app.sync.metadata;

public class PSPageMetaData {

    public int pageId;
    public String etagModel;
    public String etagImage;

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof PSPageMetaData)) return false;

        PSPageMetaData that = (PSPageMetaData) o;

        return pageId == that.pageId;
    }

    @Override
    public int hashCode() {
        return pageId;
    }
}
