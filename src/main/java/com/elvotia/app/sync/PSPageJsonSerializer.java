/*
 * Writes a page as a JSON object with short fixed keys instead of the Java field names. For
 * example, isProcessCompleted goes out as "done", originalFileName as "raw" and title as "name".
 * Each value is passed to the context, so the four dates become millisecond numbers through
 * getGsonSerialization. Fields not listed are left out, and reading a page back uses Gson's
 * default handling.
 */
package com.elvotia.app.sync;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonSerializationContext;
import com.google.gson.JsonSerializer;
import com.elvotia.app.model.PSPage;

import java.lang.reflect.Type;

public class PSPageJsonSerializer implements JsonSerializer<PSPage> {
    PSPageJsonSerializer() {
    }

    @Override
    public JsonElement serialize(PSPage src, Type typeOfSrc, JsonSerializationContext context) {
        // Insertion order is kept, so the key names and their order fix the JSON text and hence
        // the etag from EtagUtil.getEtagPage.
        JsonObject result = new JsonObject();
        result.add("id", context.serialize(src.pageID));
        result.add("path", context.serialize(src.storagePath));
        result.add("created", context.serialize(src.dateCreate));
        result.add("modified", context.serialize(src.dateModify));
        result.add("keyword", context.serialize(src.searchKeyword));
        result.add("pageIndex", context.serialize(src.pageIndex));
        result.add("docId", context.serialize(src.documentID));
        result.add("done", context.serialize(src.isProcessCompleted));
        // This is the same name Patch1 looks for in the original-image folder.
        result.add("raw", context.serialize(src.originalFileName));
        result.add("size", context.serialize(src.resultFileSize));
        result.add("width", context.serialize(src.resultImageWidth));
        result.add("height", context.serialize(src.resultImageHeight));
        result.add("note", context.serialize(src.note));
        result.add("ocr", context.serialize(src.ocr));
        result.add("dateOCR", context.serialize(src.dateOCR));
        result.add("dateNote", context.serialize(src.dateNote));
        result.add("name", context.serialize(src.title));
        result.add("jpgQ", context.serialize(src.jpgQuality));
        result.add("fileType", context.serialize(src.fileType));
        result.add("iOpt", context.serialize(src.iOpt));
        result.add("cOpt", context.serialize(src.cOpt));

        return result;
    }
}
