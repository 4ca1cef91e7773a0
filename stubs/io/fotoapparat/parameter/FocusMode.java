// Stand-in for Fotoapparat's FocusMode: the focus modes a camera can report and use.
package io.fotoapparat.parameter;

public abstract class FocusMode {
    public static final class ContinuousFocusPicture extends FocusMode {
        public static final ContinuousFocusPicture INSTANCE = new ContinuousFocusPicture();
    }

    public static final class Auto extends FocusMode {
        public static final Auto INSTANCE = new Auto();
    }

    public static final class Fixed extends FocusMode {
        public static final Fixed INSTANCE = new Fixed();
    }
}
