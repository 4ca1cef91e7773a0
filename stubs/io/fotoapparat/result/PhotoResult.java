// Stand-in for Fotoapparat's PhotoResult: a taken picture as JPEG bytes.
package io.fotoapparat.result;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

import kotlin.Unit;

public class PhotoResult {
    /**
     * Null when no picture could be taken.
     */
    private final byte[] jpeg;

    public PhotoResult(byte[] jpeg) {
        this.jpeg = jpeg;
    }

    /**
     * Writes the picture to the file; the result is Unit, or null when nothing was written.
     */
    public PendingResult<Unit> saveToFile(File file) {
        if (jpeg == null)
            return new PendingResult<Unit>(null);
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(jpeg);
        } catch (IOException e) {
            return new PendingResult<Unit>(null);
        }
        return new PendingResult<Unit>(Unit.INSTANCE);
    }
}
