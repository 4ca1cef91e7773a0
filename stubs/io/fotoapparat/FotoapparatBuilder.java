// Stand-in for Fotoapparat's FotoapparatBuilder: collects the camera configuration for Fotoapparat.
package io.fotoapparat;

import android.content.Context;

import io.fotoapparat.characteristic.LensPosition;
import io.fotoapparat.error.CameraErrorListener;
import io.fotoapparat.log.Logger;
import io.fotoapparat.parameter.Flash;
import io.fotoapparat.parameter.FocusMode;
import io.fotoapparat.parameter.Resolution;
import io.fotoapparat.parameter.ScaleType;
import io.fotoapparat.view.CameraView;
import io.fotoapparat.view.FocusView;
import kotlin.jvm.functions.Function1;

public class FotoapparatBuilder {
    final Context context;
    CameraView cameraView;
    FocusView focusView;
    ScaleType scaleType;
    Function1<Iterable<LensPosition>, LensPosition> lensPosition;
    Function1<Iterable<FocusMode>, FocusMode> focusMode;
    Function1<Iterable<Flash>, Flash> flashMode;
    Function1<Iterable<Resolution>, Resolution> pictureResolution;
    Logger logger;
    CameraErrorListener cameraErrorListener;

    FotoapparatBuilder(Context context) {
        this.context = context;
    }

    public FotoapparatBuilder into(CameraView view) {
        cameraView = view;
        return this;
    }

    public FotoapparatBuilder focusView(FocusView view) {
        focusView = view;
        return this;
    }

    public FotoapparatBuilder previewScaleType(ScaleType scaleType) {
        this.scaleType = scaleType;
        return this;
    }

    public FotoapparatBuilder lensPosition(Function1<Iterable<LensPosition>, LensPosition> selector) {
        lensPosition = selector;
        return this;
    }

    public FotoapparatBuilder focusMode(Function1<Iterable<FocusMode>, FocusMode> selector) {
        focusMode = selector;
        return this;
    }

    public FotoapparatBuilder flash(Function1<Iterable<Flash>, Flash> selector) {
        flashMode = selector;
        return this;
    }

    public FotoapparatBuilder photoResolution(Function1<Iterable<Resolution>, Resolution> selector) {
        pictureResolution = selector;
        return this;
    }

    public FotoapparatBuilder logger(Logger logger) {
        this.logger = logger;
        return this;
    }

    public FotoapparatBuilder cameraErrorCallback(CameraErrorListener listener) {
        cameraErrorListener = listener;
        return this;
    }

    /**
     * Selectors left unset stay null, so Fotoapparat skips their checks and without
     * photoResolution gives a null picture; the library's builder has defaults, and its build
     * throws IllegalStateException when no view was set.
     */
    public Fotoapparat build() {
        return new Fotoapparat(this);
    }
}
