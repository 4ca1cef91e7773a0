// Stand-in for Fotoapparat's flash selectors (Kotlin file FlashSelectorsKt).
package io.fotoapparat.selector;

import io.fotoapparat.parameter.Flash;
import kotlin.jvm.functions.Function1;

/**
 * There is no autoRedEye selector here, unlike the library, which offers one.
 */
public final class FlashSelectorsKt {
    private FlashSelectorsKt() {
    }

    public static Function1<Iterable<Flash>, Flash> off() {
        return SelectorsKt.<Flash>single(Flash.Off.INSTANCE);
    }

    public static Function1<Iterable<Flash>, Flash> on() {
        return SelectorsKt.<Flash>single(Flash.On.INSTANCE);
    }

    public static Function1<Iterable<Flash>, Flash> autoFlash() {
        return SelectorsKt.<Flash>single(Flash.Auto.INSTANCE);
    }

    public static Function1<Iterable<Flash>, Flash> torch() {
        return SelectorsKt.<Flash>single(Flash.Torch.INSTANCE);
    }
}
