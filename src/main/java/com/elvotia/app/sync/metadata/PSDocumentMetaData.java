/*
 * Holds a document's id and model etag. Equality and hashing use only documentId, so two entries
 * with the same id but different etags count as equal in sets and maps.
 */
package com.elvotia.app.sync.metadata;

public class PSDocumentMetaData {

    public int documentId;
    public String etagModel;

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof PSDocumentMetaData)) return false;

        PSDocumentMetaData that = (PSDocumentMetaData) o;

        return documentId == that.documentId;
    }

    @Override
    public int hashCode() {
        return documentId;
    }
}
