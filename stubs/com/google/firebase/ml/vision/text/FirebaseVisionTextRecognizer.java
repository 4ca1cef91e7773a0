// Replacement for Firebase ML Vision's on-device FirebaseVisionTextRecognizer handing on to Tesseract
// through tess4j (language "eng", tessdata from the system property "tessdata.path", default
// /usr/share/tesseract-ocr/5/tessdata). Recognition runs on the recognizer's own thread; the Task's
// listeners fire on the main thread.
package com.google.firebase.ml.vision.text;

import android.graphics.Bitmap;
import android.graphics.Rect;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.TaskCompletionSource;
import com.google.firebase.ml.vision.common.FirebaseVisionImage;
import com.sun.jna.Pointer;

import net.sourceforge.tess4j.ITessAPI;
import net.sourceforge.tess4j.ITessAPI.TessPageIteratorLevel;
import net.sourceforge.tess4j.TessAPI;
import net.sourceforge.tess4j.Tesseract;

import java.awt.image.BufferedImage;
import java.io.IOException;
import java.nio.IntBuffer;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class FirebaseVisionTextRecognizer {
    private static final String TESSDATA_PROPERTY = "tessdata.path";

    private final ExecutorService executor = Executors.newSingleThreadExecutor();

    public Task<FirebaseVisionText> processImage(FirebaseVisionImage image) {
        Bitmap bitmap = image.getBitmap();
        int width = bitmap.getWidth();
        int height = bitmap.getHeight();
        int[] pixels = new int[width * height];
        bitmap.getPixels(pixels, 0, width, 0, 0, width, height);
        final BufferedImage picture = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
        picture.setRGB(0, 0, width, height, pixels, 0, width);

        final TaskCompletionSource<FirebaseVisionText> source = new TaskCompletionSource<FirebaseVisionText>();
        executor.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    source.setResult(new LineReader().read(picture));
                } catch (Throwable t) {
                    // Also a Tesseract library that cannot be loaded fails the task.
                    source.setException(t instanceof Exception ? (Exception) t : new RuntimeException(t));
                }
            }
        });
        return source.getTask();
    }

    /**
     * Lets a recognition already asked for finish, then ends the recognizer's thread.
     */
    public void close() {
        executor.shutdown();
    }

    /**
     * One Tesseract recognition, read line by line; a new block starts where Tesseract's layout
     * starts one. Blocks without text are left out.
     */
    private static class LineReader extends Tesseract {
        FirebaseVisionText read(BufferedImage picture) throws IOException {
            // Only English is read, with trained data taken from a path on the machine, unlike
            // Firebase's on-device recognizer, which brings its own Latin-script model.
            setDatapath(System.getProperty(TESSDATA_PROPERTY, "/usr/share/tesseract-ocr/5/tessdata"));
            setLanguage("eng");
            init();
            setVariables();
            List<FirebaseVisionText.TextBlock> blocks = new ArrayList<FirebaseVisionText.TextBlock>();
            try {
                setImage(picture);
                TessAPI api = getAPI();
                if (api.TessBaseAPIRecognize(getHandle(), null) != 0)
                    throw new IOException("Tesseract could not recognize the image");
                ITessAPI.TessResultIterator result = api.TessBaseAPIGetIterator(getHandle());
                ITessAPI.TessPageIterator page = api.TessResultIteratorGetPageIterator(result);
                List<FirebaseVisionText.Line> lines = null;
                api.TessPageIteratorBegin(page);
                do {
                    if (lines == null || api.TessPageIteratorIsAtBeginningOf(page, TessPageIteratorLevel.RIL_BLOCK) == ITessAPI.TRUE) {
                        lines = new ArrayList<FirebaseVisionText.Line>();
                        blocks.add(new FirebaseVisionText.TextBlock(lines));
                    }
                    Pointer textPointer = api.TessResultIteratorGetUTF8Text(result, TessPageIteratorLevel.RIL_TEXTLINE);
                    if (textPointer == null)
                        continue;
                    String text = textPointer.getString(0).trim();
                    api.TessDeleteText(textPointer);
                    IntBuffer left = IntBuffer.allocate(1);
                    IntBuffer top = IntBuffer.allocate(1);
                    IntBuffer right = IntBuffer.allocate(1);
                    IntBuffer bottom = IntBuffer.allocate(1);
                    api.TessPageIteratorBoundingBox(page, TessPageIteratorLevel.RIL_TEXTLINE, left, top, right, bottom);
                    if (!text.isEmpty())
                        lines.add(new FirebaseVisionText.Line(text, new Rect(left.get(), top.get(), right.get(), bottom.get())));
                } while (api.TessPageIteratorNext(page, TessPageIteratorLevel.RIL_TEXTLINE) == ITessAPI.TRUE);
                api.TessResultIteratorDelete(result);
            } finally {
                dispose();
            }

            List<FirebaseVisionText.TextBlock> textBlocks = new ArrayList<FirebaseVisionText.TextBlock>();
            for (FirebaseVisionText.TextBlock block : blocks) {
                if (!block.getLines().isEmpty())
                    textBlocks.add(block);
            }
            return new FirebaseVisionText(textBlocks);
        }
    }
}
