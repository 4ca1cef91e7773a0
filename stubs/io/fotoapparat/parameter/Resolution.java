// Stand-in for Fotoapparat's Resolution: a picture size in pixels.
package io.fotoapparat.parameter;

/**
 * The library's Resolution also offers area and aspect ratio.
 */
public class Resolution {
    public final int width;
    public final int height;

    public Resolution(int width, int height) {
        this.width = width;
        this.height = height;
    }

    @Override
    public boolean equals(Object o) {
        if (!(o instanceof Resolution))
            return false;
        Resolution other = (Resolution) o;
        return width == other.width && height == other.height;
    }

    @Override
    public int hashCode() {
        return width * 31 + height;
    }
}
