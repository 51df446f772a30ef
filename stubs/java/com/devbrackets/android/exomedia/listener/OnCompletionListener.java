// Stand-in for ExoMedia's com.devbrackets.android.exomedia.listener.OnCompletionListener, written
// from this project's callers. Called on the main thread when playback reaches the end.
package com.devbrackets.android.exomedia.listener;

public interface OnCompletionListener {
    void onCompletion();
}
