/*
 * Callback interface supplying video size, display rotation and a recording-preparation hook.
 */
package com.belroria.video;

import android.hardware.Camera;

public interface VideoRecordingHandler{
    public Camera.Size getVideoSize();
    public int getDisplayRotation();
    public boolean onPrepareRecording();
}
