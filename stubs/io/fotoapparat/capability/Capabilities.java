// Stand-in for Fotoapparat's Capabilities: what the (stand-in) camera supports.
package io.fotoapparat.capability;

import io.fotoapparat.parameter.Flash;
import io.fotoapparat.parameter.FocusMode;
import io.fotoapparat.parameter.Resolution;
import io.fotoapparat.parameter.Zoom;

import java.util.Set;

/**
 * Holds only zoom, flash, focus and picture resolutions; the library's Capabilities also reports
 * preview resolutions and more.
 */
public class Capabilities {
    private final Zoom zoom;
    private final Set<Flash> flashModes;
    private final Set<FocusMode> focusModes;
    private final Set<Resolution> pictureResolutions;

    public Capabilities(Zoom zoom, Set<Flash> flashModes, Set<FocusMode> focusModes, Set<Resolution> pictureResolutions) {
        this.zoom = zoom;
        this.flashModes = flashModes;
        this.focusModes = focusModes;
        this.pictureResolutions = pictureResolutions;
    }

    public Zoom getZoom() {
        return zoom;
    }

    public Set<Flash> getFlashModes() {
        return flashModes;
    }

    public Set<FocusMode> getFocusModes() {
        return focusModes;
    }

    public Set<Resolution> getPictureResolutions() {
        return pictureResolutions;
    }
}
