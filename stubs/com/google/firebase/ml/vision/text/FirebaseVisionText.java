// Replacement for Firebase ML Vision's FirebaseVisionText: recognized text as blocks of lines, each line
// with its bounding box in image pixels.
package com.google.firebase.ml.vision.text;

import android.graphics.Rect;

import java.util.List;

public class FirebaseVisionText {
    private final List<TextBlock> textBlocks;

    FirebaseVisionText(List<TextBlock> textBlocks) {
        this.textBlocks = textBlocks;
    }

    public List<TextBlock> getTextBlocks() {
        return textBlocks;
    }

    public static class TextBlock {
        private final List<Line> lines;

        TextBlock(List<Line> lines) {
            this.lines = lines;
        }

        public List<Line> getLines() {
            return lines;
        }
    }

    public static class Line {
        private final String text;
        private final Rect boundingBox;

        Line(String text, Rect boundingBox) {
            this.text = text;
            this.boundingBox = boundingBox;
        }

        public String getText() {
            return text;
        }

        public Rect getBoundingBox() {
            return boundingBox;
        }
    }
}
