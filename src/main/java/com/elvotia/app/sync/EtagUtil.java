/*
 * Computes etags as lowercase hex MD5 digests of a string, a file's bytes, or the Gson JSON of a
 * document or page, and compares etags. Documents and pages are hashed through the same Gson setup
 * used for sync files. So their etag changes whenever a serialized field or the key order changes.
 */
package com.elvotia.app.sync;

import com.elvotia.app.model.PSDocument;
import com.elvotia.app.model.PSPage;
import com.elvotia.app.util.StringUtil;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

import org.apache.commons.codec.binary.Hex;
import org.apache.commons.codec.digest.DigestUtils;
import org.apache.commons.io.IOUtils;

public class EtagUtil {
    public static String getEtagString(String input) {
        // Commons Codec hashes the string's UTF-8 bytes; the result is always 32 hex characters.
        return new String(Hex.encodeHex(DigestUtils.md5(input)));
    }

    public static String getEtagFile(File file) throws IOException {
        // A missing file gives null rather than an exception.
        if (!file.exists()) {
            return null;
        }

        InputStream ins = null;
        try {
            ins = new FileInputStream(file);
            String result = new String(Hex.encodeHex(DigestUtils.md5(ins)));
            IOUtils.closeQuietly(ins);
            return result;
        } catch (Throwable t) {
            IOUtils.closeQuietly(ins);
        }

        return null;
    }

    public static String getEtagDocument(PSDocument doc) throws IOException
    {
        if (doc == null)
            return null;

        return getEtagString(PSFileSyncUtil.getGsonSerialization().toJson(doc));
    }

    public static String getEtagPage(PSPage page) throws IOException
    {
        if (page == null)
            return null;
        return getEtagString(PSFileSyncUtil.getGsonSerialization().toJson(page));
    }

    /**
     * Two etags that StringUtil.isEmpty treats as empty count as equal, one empty and one not
     * count as different, and otherwise the match is exact and case-sensitive.
     */
    public static boolean isEtagEquals(String etag1, String etag2) {
        boolean isEmpty1 = StringUtil.isEmpty(etag1);
        boolean isEmpty2 = StringUtil.isEmpty(etag2);
        if (isEmpty1 && isEmpty2) {
            return true;
        }

        if (isEmpty1 || isEmpty2) {
            return false;
        }

        return etag1.equals(etag2);
    }
}
