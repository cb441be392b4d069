package com.belroria.app.slawear;

import android.content.Context;
import android.view.SurfaceView;

/**
 * The surface a camera preview is drawn on. CameraManager holds one; nothing calls into it.
 */
public class CameraPreview extends SurfaceView {
    public CameraPreview(Context context) {
        super(context);
    }
}
