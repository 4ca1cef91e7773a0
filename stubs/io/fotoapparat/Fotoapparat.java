// Stand-in for Fotoapparat (camera library; the camera is a device): no preview; a picture is the image
// file named by the system property "fotoapparat.picture" when it is set and readable, else a generated
// frame (a light page on a dark background) of the selected resolution. Results and errors arrive on the
// main looper.
package io.fotoapparat;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.os.Handler;
import android.os.Looper;

import io.fotoapparat.capability.Capabilities;
import io.fotoapparat.characteristic.LensPosition;
import io.fotoapparat.configuration.UpdateConfiguration;
import io.fotoapparat.error.CameraErrorListener;
import io.fotoapparat.exception.camera.CameraException;
import io.fotoapparat.log.Logger;
import io.fotoapparat.parameter.Flash;
import io.fotoapparat.parameter.FocusMode;
import io.fotoapparat.parameter.Resolution;
import io.fotoapparat.parameter.Zoom;
import io.fotoapparat.result.PendingResult;
import io.fotoapparat.result.PhotoResult;
import kotlin.jvm.functions.Function1;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;

public class Fotoapparat {
    private static final String PICTURE_PROPERTY = "fotoapparat.picture";

    /**
     * A fixed zoom of steps 0 to 4 with ratios from 1x to 4x, unlike the library, which reads the
     * zoom from the device camera.
     */
    private static final Zoom.VariableZoom ZOOM = new Zoom.VariableZoom(4, Arrays.asList(100, 150, 200, 300, 400));

    /**
     * These capabilities are fixed and available even before start, unlike the library, which
     * resolves getCapabilities only from the opened device camera.
     */
    private static final Capabilities CAPABILITIES = new Capabilities(
            ZOOM,
            new LinkedHashSet<Flash>(Arrays.asList(Flash.Off.INSTANCE, Flash.Auto.INSTANCE, Flash.On.INSTANCE, Flash.Torch.INSTANCE)),
            new LinkedHashSet<FocusMode>(Arrays.asList(FocusMode.ContinuousFocusPicture.INSTANCE, FocusMode.Auto.INSTANCE, FocusMode.Fixed.INSTANCE)),
            new LinkedHashSet<Resolution>(Arrays.asList(new Resolution(4160, 3120), new Resolution(3264, 2448),
                    new Resolution(1920, 1080), new Resolution(1280, 720))));

    /**
     * Only a back camera exists here, so a lens selector that finds no back lens gets an error
     * report on start.
     */
    private static final List<LensPosition> LENS_POSITIONS = Collections.<LensPosition>singletonList(LensPosition.Back.INSTANCE);

    private final Logger logger;
    private final CameraErrorListener cameraErrorListener;
    private final Function1<Iterable<LensPosition>, LensPosition> lensPosition;
    private Function1<Iterable<FocusMode>, FocusMode> focusMode;
    private Function1<Iterable<Flash>, Flash> flashMode;
    private Function1<Iterable<Resolution>, Resolution> pictureResolution;
    private boolean started;
    /**
     * 0 is the widest zoom step, 1 the largest.
     */
    private float zoomLevel;

    Fotoapparat(FotoapparatBuilder builder) {
        logger = builder.logger;
        cameraErrorListener = builder.cameraErrorListener;
        lensPosition = builder.lensPosition;
        focusMode = builder.focusMode;
        flashMode = builder.flashMode;
        pictureResolution = builder.pictureResolution;
    }

    public static FotoapparatBuilder with(Context context) {
        return new FotoapparatBuilder(context);
    }

    /**
     * Only marks the camera started and checks the selectors at once; the library opens the camera
     * and starts the preview on a background thread.
     */
    public void start() {
        log("start");
        started = true;
        checkConfiguration();
    }

    public void stop() {
        log("stop");
        started = false;
    }

    public PendingResult<Capabilities> getCapabilities() {
        return new PendingResult<Capabilities>(CAPABILITIES);
    }

    public void updateConfiguration(UpdateConfiguration configuration) {
        log("updateConfiguration");
        if (configuration.flashMode != null)
            flashMode = configuration.flashMode;
        if (configuration.focusMode != null)
            focusMode = configuration.focusMode;
        if (configuration.pictureResolution != null)
            pictureResolution = configuration.pictureResolution;
        if (started)
            checkConfiguration();
    }

    public void setZoom(float zoomLevel) {
        log("setZoom " + zoomLevel);
        this.zoomLevel = zoomLevel;
    }

    /**
     * The picture is made synchronously, before takePicture returns and even if start was never
     * called; the library captures it from the running camera.
     */
    public PhotoResult takePicture() {
        log("takePicture");
        return new PhotoResult(takeJpeg());
    }

    private byte[] takeJpeg() {
        String path = System.getProperty(PICTURE_PROPERTY);
        if (path != null && new File(path).canRead()) {
            try {
                return Files.readAllBytes(new File(path).toPath());
            } catch (IOException e) {
                return null;
            }
        }
        Resolution resolution = select(pictureResolution, CAPABILITIES.getPictureResolutions());
        if (resolution == null)
            return null;

        // A light page, grown by the zoom ratio, on a dark background.
        Bitmap bitmap = Bitmap.createBitmap(resolution.width, resolution.height, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        canvas.drawColor(0xFF303030);
        Paint paint = new Paint();
        paint.setColor(0xFFF0F0F0);
        int step = Math.round(zoomLevel * ZOOM.getMaxZoom());
        float ratio = ZOOM.getZoomRatios().get(step) / (float) ZOOM.getZoomRatios().get(0);
        float halfWidth = resolution.width * 0.35f * ratio;
        float halfHeight = resolution.height * 0.4f * ratio;
        canvas.drawRect(resolution.width / 2f - halfWidth, resolution.height / 2f - halfHeight,
                resolution.width / 2f + halfWidth, resolution.height / 2f + halfHeight, paint);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
        bitmap.recycle();
        return out.toByteArray();
    }

    /**
     * Reports on the main looper every selector that finds nothing the camera supports.
     */
    private void checkConfiguration() {
        if (lensPosition != null && select(lensPosition, LENS_POSITIONS) == null)
            reportError("No camera found at the selected lens position");
        if (flashMode != null && select(flashMode, CAPABILITIES.getFlashModes()) == null)
            reportError("The selected flash mode is not supported");
        if (focusMode != null && select(focusMode, CAPABILITIES.getFocusModes()) == null)
            reportError("The selected focus mode is not supported");
        if (pictureResolution != null && select(pictureResolution, CAPABILITIES.getPictureResolutions()) == null)
            reportError("The selected picture resolution is not supported");
    }

    private static <T> T select(Function1<Iterable<T>, T> selector, Iterable<T> available) {
        return selector == null ? null : selector.invoke(available);
    }

    private void reportError(String message) {
        log(message);
        if (cameraErrorListener == null)
            return;
        final CameraException exception = new CameraException(message);
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                cameraErrorListener.onError(exception);
            }
        });
    }

    private void log(String message) {
        if (logger != null)
            logger.log(message);
    }
}
