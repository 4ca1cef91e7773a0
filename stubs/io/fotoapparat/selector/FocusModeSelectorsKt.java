// Stand-in for Fotoapparat's focus mode selectors (Kotlin file FocusModeSelectorsKt).
package io.fotoapparat.selector;

import io.fotoapparat.parameter.FocusMode;
import kotlin.jvm.functions.Function1;

/**
 * The library also offers infinity, macro, continuousFocusVideo and edof selectors, which are
 * absent here.
 */
public final class FocusModeSelectorsKt {
    private FocusModeSelectorsKt() {
    }

    public static Function1<Iterable<FocusMode>, FocusMode> continuousFocusPicture() {
        return SelectorsKt.<FocusMode>single(FocusMode.ContinuousFocusPicture.INSTANCE);
    }

    public static Function1<Iterable<FocusMode>, FocusMode> autoFocus() {
        return SelectorsKt.<FocusMode>single(FocusMode.Auto.INSTANCE);
    }

    public static Function1<Iterable<FocusMode>, FocusMode> fixed() {
        return SelectorsKt.<FocusMode>single(FocusMode.Fixed.INSTANCE);
    }
}
