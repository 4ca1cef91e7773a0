// Stand-in for Fotoapparat's FocusView: the tap-to-focus overlay; the stand-in camera has nothing to
// focus, so taps are plain View touches.
package io.fotoapparat.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

public class FocusView extends View {
    public FocusView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
