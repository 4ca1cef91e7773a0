package com.elvotia.app;

import android.content.Context;

import com.elvotia.app.task.PSDetectPageBorderTask;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;

import org.opencv.core.Core;
import org.opencv.core.Mat;
import org.opencv.core.MatOfPoint;
import org.opencv.core.MatOfPoint2f;
import org.opencv.core.Point;
import org.opencv.core.Size;
import org.opencv.imgproc.Imgproc;

/**
 * The app's image processing, done with OpenCV on Mats passed by native address. Source Mats hold
 * RGBA pixels (as PSImageUtil.bitmapToMat fills them); every destination Mat is written as RGBA,
 * sized by the call. colorMode is 2 for grayscale and anything else for colour, as the filter
 * operations pass it.
 */
public class PSOpenCV {

    private static final int COLOR_MODE_GRAY = 2;

    /**
     * Finds a light page on a darker background in the small image at matAddr. ratio is the small
     * image's size over the original's (w x h). Corners and lines are returned in original-image
     * pixels, corners as x,y pairs in the order top-left, top-right, bottom-left, bottom-right.
     * Without a page the corners are the whole original image, (0,0) to (w,h). Each line is
     * x1,y1,x2,y2: top and bottom lines run left to right, left and right lines top to bottom.
     */
    public static PSDetectPageBorderTask.TransformDetectBorderInfo detectPageBorder(Context context, long matAddr, int w, int h, float ratio) {
        Mat src = new BorrowedMat(matAddr);
        Mat gray = new Mat();
        Imgproc.cvtColor(src, gray, Imgproc.COLOR_RGBA2GRAY);
        Imgproc.GaussianBlur(gray, gray, new Size(5, 5), 0);

        // Candidate outlines come from closed Canny edges and from the bright (Otsu) region.
        Mat edges = new Mat();
        Imgproc.Canny(gray, edges, 50, 150);
        Mat closedEdges = new Mat();
        Imgproc.dilate(edges, closedEdges, Imgproc.getStructuringElement(Imgproc.MORPH_RECT, new Size(3, 3)));
        Mat bright = new Mat();
        Imgproc.threshold(gray, bright, 0, 255, Imgproc.THRESH_BINARY | Imgproc.THRESH_OTSU);

        List<MatOfPoint> contours = new ArrayList<>();
        Imgproc.findContours(closedEdges, contours, new Mat(), Imgproc.RETR_LIST, Imgproc.CHAIN_APPROX_SIMPLE);
        List<MatOfPoint> brightContours = new ArrayList<>();
        Imgproc.findContours(bright, brightContours, new Mat(), Imgproc.RETR_EXTERNAL, Imgproc.CHAIN_APPROX_SIMPLE);
        contours.addAll(brightContours);

        Point[] quad = largestQuad(contours, gray.rows() * gray.cols() * 0.1);
        float scale = 1.0f / ratio;
        PSDetectPageBorderTask.TransformDetectBorderInfo info = new PSDetectPageBorderTask.TransformDetectBorderInfo();
        double centerX = gray.cols() / 2.0;
        double centerY = gray.rows() / 2.0;
        if (quad == null) {
            info.jAutoDetectRects = new float[] {0, 0, w, 0, 0, h, w, h};
        } else {
            // quad is top-left, top-right, bottom-right, bottom-left.
            Point[] order = {quad[0], quad[1], quad[3], quad[2]};
            info.jAutoDetectRects = new float[8];
            for (int i = 0; i < 4; i++) {
                info.jAutoDetectRects[2 * i] = Math.min(Math.max((float) order[i].x * scale, 0), w);
                info.jAutoDetectRects[2 * i + 1] = Math.min(Math.max((float) order[i].y * scale, 0), h);
            }
            centerX = (quad[0].x + quad[1].x + quad[2].x + quad[3].x) / 4.0;
            centerY = (quad[0].y + quad[1].y + quad[2].y + quad[3].y) / 4.0;
        }

        // Long straight edge segments, sorted to a side by direction and by which side of the
        // page centre they lie on.
        Mat lines = new Mat();
        Imgproc.HoughLinesP(edges, lines, 1, Math.PI / 180, 50, Math.min(gray.rows(), gray.cols()) / 4.0, 10);
        List<Float> top = new ArrayList<>();
        List<Float> left = new ArrayList<>();
        List<Float> bottom = new ArrayList<>();
        List<Float> right = new ArrayList<>();
        for (int i = 0; i < lines.rows(); i++) {
            double[] l = lines.get(i, 0);
            boolean horizontal = Math.abs(l[2] - l[0]) >= Math.abs(l[3] - l[1]);
            boolean swap = horizontal ? l[0] > l[2] : l[1] > l[3];
            double x1 = swap ? l[2] : l[0];
            double y1 = swap ? l[3] : l[1];
            double x2 = swap ? l[0] : l[2];
            double y2 = swap ? l[1] : l[3];
            List<Float> side;
            if (horizontal) {
                side = (y1 + y2) / 2 < centerY ? top : bottom;
            } else {
                side = (x1 + x2) / 2 < centerX ? left : right;
            }
            side.addAll(Arrays.asList((float) x1 * scale, (float) y1 * scale, (float) x2 * scale, (float) y2 * scale));
        }
        info.jTopPSLines = toArray(top);
        info.jLeftPSLines = toArray(left);
        info.jBottomPSLines = toArray(bottom);
        info.jRightPSLines = toArray(right);
        return info;
    }

    /**
     * Warps the quadrilateral given by its corners (top-left, top-right, bottom-left,
     * bottom-right, in src pixels) into dst seen straight on. The output is as wide and tall as
     * the quad's longer opposite edges, scaled down to fit maxSize on its longer side.
     */
    public static void perspectiveTransformRect(Context context, long srcAddr, long dstAddr,
                                                float topLeftX, float topLeftY, float topRightX, float topRightY,
                                                float bottomLeftX, float bottomLeftY, float bottomRightX, float bottomRightY,
                                                float maxSize) {
        Point tl = new Point(topLeftX, topLeftY);
        Point tr = new Point(topRightX, topRightY);
        Point bl = new Point(bottomLeftX, bottomLeftY);
        Point br = new Point(bottomRightX, bottomRightY);
        double width = Math.max(Math.hypot(tr.x - tl.x, tr.y - tl.y), Math.hypot(br.x - bl.x, br.y - bl.y));
        double height = Math.max(Math.hypot(bl.x - tl.x, bl.y - tl.y), Math.hypot(br.x - tr.x, br.y - tr.y));
        double fit = Math.min(1.0, maxSize / Math.max(width, height));
        int outWidth = Math.max(1, (int) Math.round(width * fit));
        int outHeight = Math.max(1, (int) Math.round(height * fit));

        Mat transform = Imgproc.getPerspectiveTransform(new MatOfPoint2f(tl, tr, br, bl),
                new MatOfPoint2f(new Point(0, 0), new Point(outWidth, 0), new Point(outWidth, outHeight), new Point(0, outHeight)));
        Imgproc.warpPerspective(new BorrowedMat(srcAddr), new BorrowedMat(dstAddr), transform, new Size(outWidth, outHeight),
                Imgproc.INTER_LINEAR, Core.BORDER_REPLICATE);
    }

    /**
     * Evens out the paper by dividing each pixel by an estimate of the background (the image with
     * the dark strokes closed over and blurred), then stretches the contrast: level 2 pushes text
     * to black and paper to white harder than level 1.
     */
    public static void enhanceDocument(Context context, long srcAddr, long dstAddr, int level, int colorMode) {
        Mat image = workingCopy(new BorrowedMat(srcAddr), colorMode);

        // The background is estimated on a copy at most 512 pixels on its longer side.
        double shrink = Math.min(1.0, 512.0 / Math.max(image.cols(), image.rows()));
        Mat background = new Mat();
        Imgproc.resize(image, background, new Size(), shrink, shrink, Imgproc.INTER_AREA);
        Imgproc.morphologyEx(background, background, Imgproc.MORPH_CLOSE, Imgproc.getStructuringElement(Imgproc.MORPH_ELLIPSE, new Size(15, 15)));
        Imgproc.medianBlur(background, background, 15);
        Imgproc.resize(background, background, image.size(), 0, 0, Imgproc.INTER_LINEAR);
        Core.divide(image, background, image, 255);

        if (level == 2) {
            stretch(image, 100, 220);
        } else {
            stretch(image, 40, 235);
        }
        writeRgba(image, new BorrowedMat(dstAddr));
    }

    /**
     * Stretches levels so that black maps to 0 and white to 255, in colour or grayscale.
     */
    public static void enhancePhoto(Context context, long srcAddr, long dstAddr, int black, int white, int colorMode) {
        Mat image = workingCopy(new BorrowedMat(srcAddr), colorMode);
        stretch(image, black, white);
        writeRgba(image, new BorrowedMat(dstAddr));
    }

    /**
     * Among the contours, the largest convex quadrilateral of at least minArea, with its corners
     * ordered top-left, top-right, bottom-right, bottom-left; null when there is none.
     */
    private static Point[] largestQuad(List<MatOfPoint> contours, double minArea) {
        Point[] best = null;
        double bestArea = minArea;
        for (MatOfPoint contour : contours) {
            MatOfPoint2f curve = new MatOfPoint2f(contour.toArray());
            MatOfPoint2f approx = new MatOfPoint2f();
            Imgproc.approxPolyDP(curve, approx, 0.02 * Imgproc.arcLength(curve, true), true);
            double area = Imgproc.contourArea(approx);
            if (approx.rows() == 4 && area >= bestArea && Imgproc.isContourConvex(new MatOfPoint(approx.toArray()))) {
                best = approx.toArray();
                bestArea = area;
            }
        }
        if (best == null) {
            return null;
        }

        // Going round the centre by angle (clockwise on screen, since y points down), starting
        // from the corner nearest the image origin.
        final double cx = (best[0].x + best[1].x + best[2].x + best[3].x) / 4.0;
        final double cy = (best[0].y + best[1].y + best[2].y + best[3].y) / 4.0;
        Arrays.sort(best, new Comparator<Point>() {
            @Override
            public int compare(Point a, Point b) {
                return Double.compare(Math.atan2(a.y - cy, a.x - cx), Math.atan2(b.y - cy, b.x - cx));
            }
        });
        int first = 0;
        for (int i = 1; i < 4; i++) {
            if (best[i].x + best[i].y < best[first].x + best[first].y) {
                first = i;
            }
        }
        return new Point[] {best[first], best[(first + 1) % 4], best[(first + 2) % 4], best[(first + 3) % 4]};
    }

    private static float[] toArray(List<Float> values) {
        float[] array = new float[values.size()];
        for (int i = 0; i < array.length; i++) {
            array[i] = values.get(i);
        }
        return array;
    }

    /**
     * A new RGB or single-channel gray copy of an RGBA Mat, by colour mode.
     */
    private static Mat workingCopy(Mat rgba, int colorMode) {
        Mat image = new Mat();
        Imgproc.cvtColor(rgba, image, colorMode == COLOR_MODE_GRAY ? Imgproc.COLOR_RGBA2GRAY : Imgproc.COLOR_RGBA2RGB);
        return image;
    }

    /**
     * Maps low to 0 and high to 255 linearly, clipping outside; left as is when high <= low.
     */
    private static void stretch(Mat image, double low, double high) {
        if (high <= low) {
            return;
        }
        double gain = 255.0 / (high - low);
        image.convertTo(image, -1, gain, -low * gain);
    }

    private static void writeRgba(Mat image, Mat dst) {
        Imgproc.cvtColor(image, dst, image.channels() == 1 ? Imgproc.COLOR_GRAY2RGBA : Imgproc.COLOR_RGB2RGBA);
    }

    /**
     * A Mat for a native object the caller owns. Mat.finalize deletes the native object, which the
     * caller's own Mat still holds, so this wrapper must not.
     */
    private static class BorrowedMat extends Mat {
        BorrowedMat(long addr) {
            super(addr);
        }

        @Override
        protected void finalize() {
        }
    }
}
