// Stand-in for ExoMedia's com.devbrackets.android.exomedia.listener.OnPreparedListener, written
// from this project's callers. Called on the main thread once the media is ready to play.
package com.devbrackets.android.exomedia.listener;

public interface OnPreparedListener {
    void onPrepared();
}
