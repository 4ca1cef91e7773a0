// Stand-in for Fotoapparat's Zoom: a camera's zoom capability.
package io.fotoapparat.parameter;

import java.util.List;

public abstract class Zoom {
    /**
     * Zoom in steps 0..maxZoom; zoomRatios holds the ratio of each step in percent (100 = 1x).
     */
    public static final class VariableZoom extends Zoom {
        private final int maxZoom;
        private final List<Integer> zoomRatios;

        public VariableZoom(int maxZoom, List<Integer> zoomRatios) {
            this.maxZoom = maxZoom;
            this.zoomRatios = zoomRatios;
        }

        public int getMaxZoom() {
            return maxZoom;
        }

        public List<Integer> getZoomRatios() {
            return zoomRatios;
        }
    }
}
