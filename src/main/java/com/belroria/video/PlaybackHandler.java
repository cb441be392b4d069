/*
 * Single-method callback interface for reacting to playback preparation.
 */
package com.belroria.video;

public interface PlaybackHandler {
    public void onPreparePlayback();
}
