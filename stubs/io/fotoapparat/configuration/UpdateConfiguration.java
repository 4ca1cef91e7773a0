// Stand-in for Fotoapparat's UpdateConfiguration: selectors to change on a running camera; null ones stay.
package io.fotoapparat.configuration;

import io.fotoapparat.parameter.Flash;
import io.fotoapparat.parameter.FocusMode;
import io.fotoapparat.parameter.Resolution;
import kotlin.jvm.functions.Function1;

/**
 * Carries only flash, focus and picture resolution selectors; the library's UpdateConfiguration
 * can also change others, such as JPEG quality and preview resolution.
 */
public class UpdateConfiguration {
    public final Function1<Iterable<Flash>, Flash> flashMode;
    public final Function1<Iterable<FocusMode>, FocusMode> focusMode;
    public final Function1<Iterable<Resolution>, Resolution> pictureResolution;

    private UpdateConfiguration(Builder builder) {
        flashMode = builder.flashMode;
        focusMode = builder.focusMode;
        pictureResolution = builder.pictureResolution;
    }

    public static Builder builder() {
        return new Builder();
    }

    public static class Builder {
        private Function1<Iterable<Flash>, Flash> flashMode;
        private Function1<Iterable<FocusMode>, FocusMode> focusMode;
        private Function1<Iterable<Resolution>, Resolution> pictureResolution;

        public Builder flash(Function1<Iterable<Flash>, Flash> selector) {
            flashMode = selector;
            return this;
        }

        public Builder focusMode(Function1<Iterable<FocusMode>, FocusMode> selector) {
            focusMode = selector;
            return this;
        }

        public Builder photoResolution(Function1<Iterable<Resolution>, Resolution> selector) {
            pictureResolution = selector;
            return this;
        }

        public UpdateConfiguration build() {
            return new UpdateConfiguration(this);
        }
    }
}
