// Stand-in for Fotoapparat's Flash: the flash modes a camera can report and use.
package io.fotoapparat.parameter;

public abstract class Flash {
    public static final class Off extends Flash {
        public static final Off INSTANCE = new Off();
    }

    public static final class Auto extends Flash {
        public static final Auto INSTANCE = new Auto();
    }

    public static final class On extends Flash {
        public static final On INSTANCE = new On();
    }

    public static final class Torch extends Flash {
        public static final Torch INSTANCE = new Torch();
    }
}
