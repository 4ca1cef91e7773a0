// Stand-in for Fotoapparat's CameraView: where the preview would show; the stand-in camera has no preview,
// so it shows nothing.
package io.fotoapparat.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

public class CameraView extends View {
    public CameraView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
