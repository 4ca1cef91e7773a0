// Stand-in for Fotoapparat's LensPosition: which camera of the device is used.
package io.fotoapparat.characteristic;

public abstract class LensPosition {
    public static final class Back extends LensPosition {
        public static final Back INSTANCE = new Back();
    }
}
