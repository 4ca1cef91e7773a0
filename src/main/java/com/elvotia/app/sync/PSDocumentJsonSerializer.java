/*
 * Writes a document as a JSON object with short fixed keys instead of the Java field names. Each
 * value is passed to the context, so registered adapters apply. Through getGsonSerialization, for
 * example, the two dates become millisecond numbers. Fields not listed here are left out. Only
 * serialization is defined, so reading a document back falls to Gson's default handling.
 */
package com.elvotia.app.sync;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonSerializationContext;
import com.google.gson.JsonSerializer;
import com.elvotia.app.model.PSDocument;

import java.lang.reflect.Type;

public class PSDocumentJsonSerializer implements JsonSerializer<PSDocument> {
    PSDocumentJsonSerializer() {
    }

    @Override
    public JsonElement serialize(PSDocument src, Type typeOfSrc, JsonSerializationContext context) {
        // JsonObject keeps insertion order, so the key names and their order fix both the sync
        // JSON and the document etag; renaming or moving one changes every document's etag.
        JsonObject result = new JsonObject();
        result.add("id", context.serialize(src.documentID));
        result.add("title", context.serialize(src.documentTitle));
        result.add("created", context.serialize(src.dateCreate));
        result.add("modified", context.serialize(src.dateModify));
        result.add("keyword", context.serialize(src.searchKeyword));
        result.add("paperId", context.serialize(src.paperSizeID));
        result.add("group", context.serialize(src.documentGroupID));
        result.add("scaleType", context.serialize(src.pageContentMode));
        result.add("orientation", context.serialize(src.pageOrientation));
        result.add("marginTop", context.serialize(src.pageMarginTop));
        result.add("marginLeft", context.serialize(src.pageMarginLeft));
        result.add("marginBottom", context.serialize(src.pageMarginBottom));
        result.add("marginRight", context.serialize(src.pageMarginRight));
        // The folder id goes out under "folderId", which differs from the Java field name.
        result.add("folderId", context.serialize(src.directoryId));
        result.add("iOpt", context.serialize(src.iOpt));
        result.add("cOpt", context.serialize(src.cOpt));

        return result;
    }
}
