// Stand-in for Fotoapparat's selector functions (Kotlin file SelectorsKt): a selector picks one of the
// values a camera offers, or null when none fits.
package io.fotoapparat.selector;

import kotlin.jvm.functions.Function1;

public final class SelectorsKt {
    private SelectorsKt() {
    }

    /**
     * The value of the first selector that finds one.
     */
    @SafeVarargs
    public static <T> Function1<Iterable<T>, T> firstAvailable(final Function1<Iterable<T>, T>... selectors) {
        return new Function1<Iterable<T>, T>() {
            @Override
            public T invoke(Iterable<T> available) {
                for (Function1<Iterable<T>, T> selector : selectors) {
                    T value = selector.invoke(available);
                    if (value != null)
                        return value;
                }
                return null;
            }
        };
    }

    /**
     * Picks the given value when the camera offers it.
     */
    static <T> Function1<Iterable<T>, T> single(final T value) {
        return new Function1<Iterable<T>, T>() {
            @Override
            public T invoke(Iterable<T> available) {
                for (T item : available) {
                    if (item.equals(value))
                        return item;
                }
                return null;
            }
        };
    }
}
