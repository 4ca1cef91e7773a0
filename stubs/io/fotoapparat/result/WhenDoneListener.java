// Stand-in for Fotoapparat's WhenDoneListener: gets a result (null on failure) on the main thread.
package io.fotoapparat.result;

public interface WhenDoneListener<T> {
    void whenDone(T it);
}
