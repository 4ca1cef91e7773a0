// Stand-in for Fotoapparat's CameraErrorListener: told about camera errors on the main thread.
package io.fotoapparat.error;

import io.fotoapparat.exception.camera.CameraException;

public interface CameraErrorListener {
    void onError(CameraException e);
}
