package com.elvotia.app;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PointF;

import com.elvotia.app.model.PSDocument;
import com.elvotia.app.model.PSPage;

import java.io.FileOutputStream;

/**
 * A photo of a light sheet (300 x 420, turned by 10 degrees) on a dark table, 600 x 800, as the
 * camera would leave it for a new page.
 */
public final class SheetPicture {
    public static final float SHEET_WIDTH = 300;
    public static final float SHEET_HEIGHT = 420;

    /** The sheet's corners in the photo: top-left, top-right, bottom-right, bottom-left. */
    public static final PointF[] CORNERS = corners();

    private SheetPicture() {
    }

    private static PointF[] corners() {
        double a = Math.toRadians(10);
        float[][] offsets = {{-150, -210}, {150, -210}, {150, 210}, {-150, 210}};
        PointF[] points = new PointF[4];
        for (int i = 0; i < 4; i++) {
            float x = offsets[i][0];
            float y = offsets[i][1];
            points[i] = new PointF((float) (300 + x * Math.cos(a) - y * Math.sin(a)), (float) (400 + x * Math.sin(a) + y * Math.cos(a)));
        }
        return points;
    }

    public static Bitmap photo() {
        Bitmap photo = Bitmap.createBitmap(600, 800, Bitmap.Config.ARGB_8888);
        photo.eraseColor(Color.rgb(40, 40, 45));
        Path sheet = new Path();
        sheet.moveTo(CORNERS[0].x, CORNERS[0].y);
        for (int i = 1; i < 4; i++) {
            sheet.lineTo(CORNERS[i].x, CORNERS[i].y);
        }
        sheet.close();
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setColor(Color.rgb(235, 235, 230));
        Canvas canvas = new Canvas(photo);
        canvas.drawPath(sheet, paint);
        // a few lines of "text"
        paint.setColor(Color.rgb(30, 30, 30));
        canvas.save();
        canvas.rotate(10, 300, 400);
        for (int i = 0; i < 6; i++) {
            canvas.drawRect(190, 260 + i * 40, 410, 272 + i * 40, paint);
        }
        canvas.restore();
        return photo;
    }

    /** A new unprocessed page of the document whose original is the photo, as a capture leaves it. */
    public static PSPage newPage(PSDocument document) throws Exception {
        PSPersistenceService service = PSPersistenceService.sharedInstance();
        PSPage page = service.prepareToPersistPage(document);
        try (FileOutputStream out = new FileOutputStream(page.absoluteOriginalImagePath())) {
            photo().compress(Bitmap.CompressFormat.JPEG, 95, out);
        }
        service.confirmedToPersistPage(page);
        return page;
    }

    /** Mean brightness (0-255) of the bitmap. */
    public static double brightness(Bitmap bitmap) {
        long sum = 0;
        int n = 0;
        for (int y = 0; y < bitmap.getHeight(); y += 4) {
            for (int x = 0; x < bitmap.getWidth(); x += 4) {
                int c = bitmap.getPixel(x, y);
                sum += (Color.red(c) + Color.green(c) + Color.blue(c)) / 3;
                n++;
            }
        }
        return (double) sum / n;
    }
}
