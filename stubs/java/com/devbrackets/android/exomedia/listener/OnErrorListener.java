// Stand-in for ExoMedia's com.devbrackets.android.exomedia.listener.OnErrorListener, written from
// this project's callers. Called on the main thread when the media can't be loaded or played;
// returns true when the listener handled the error.
package com.devbrackets.android.exomedia.listener;

public interface OnErrorListener {
    boolean onError(Exception e);
}
