// Stand-in for Fotoapparat's lens position selectors (Kotlin file LensPositionSelectorsKt).
package io.fotoapparat.selector;

import io.fotoapparat.characteristic.LensPosition;
import kotlin.jvm.functions.Function1;

public final class LensPositionSelectorsKt {
    private LensPositionSelectorsKt() {
    }

    public static Function1<Iterable<LensPosition>, LensPosition> back() {
        return SelectorsKt.<LensPosition>single(LensPosition.Back.INSTANCE);
    }
}
