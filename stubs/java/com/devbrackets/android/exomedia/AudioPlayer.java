// Stand-in for ExoMedia's com.devbrackets.android.exomedia.AudioPlayer, written from this
// project's callers. It hands on to android.media.MediaPlayer: setDataSource prepares the media
// asynchronously, and the listeners are called on the main thread. The VideoView stand-in plays
// through it too, with a display and seeking.
package com.devbrackets.android.exomedia;

import android.content.Context;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.view.SurfaceHolder;

import com.devbrackets.android.exomedia.listener.OnCompletionListener;
import com.devbrackets.android.exomedia.listener.OnErrorListener;
import com.devbrackets.android.exomedia.listener.OnPreparedListener;

public class AudioPlayer {
    private final Context context;
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private MediaPlayer player;
    private boolean prepared;
    private boolean startWhenPrepared;
    private long seekWhenPrepared = -1;
    private SurfaceHolder display;
    private OnPreparedListener preparedListener;
    private OnCompletionListener completionListener;
    private OnErrorListener errorListener;

    public AudioPlayer(Context context) {
        this.context = context;
    }

    public void setOnPreparedListener(OnPreparedListener listener) {
        preparedListener = listener;
    }

    public void setOnCompletionListener(OnCompletionListener listener) {
        completionListener = listener;
    }

    public void setOnErrorListener(OnErrorListener listener) {
        errorListener = listener;
    }

    /** Loads the media and starts preparing it; onPrepared or onError follows. */
    public void setDataSource(Uri uri) {
        reset();
        if (player == null) {
            player = createPlayer();
        }
        try {
            player.setDataSource(context, uri);
            player.prepareAsync();
        } catch (Exception e) {
            reportError(e);
        }
    }

    /** Starts or resumes playback; before the media is prepared, playback starts once it is. */
    public void start() {
        if (prepared) {
            player.start();
        } else {
            startWhenPrepared = player != null;
        }
    }

    public void pause() {
        startWhenPrepared = false;
        if (prepared && player.isPlaying()) {
            player.pause();
        }
    }

    /** Moves to the given position in milliseconds, or does so once the media is prepared. */
    public void seekTo(long milliseconds) {
        if (prepared) {
            player.seekTo((int) milliseconds);
        } else {
            seekWhenPrepared = milliseconds;
        }
    }

    /** The surface a video is drawn on, or null. */
    public void setDisplay(SurfaceHolder holder) {
        display = holder;
        if (player != null) {
            player.setDisplay(holder);
        }
    }

    public boolean isPrepared() {
        return prepared;
    }

    public boolean isPlaying() {
        return prepared && player.isPlaying();
    }

    /** Duration in milliseconds, or 0 while nothing is prepared. */
    public long getDuration() {
        return prepared ? Math.max(0, player.getDuration()) : 0;
    }

    /** Position in milliseconds, or 0 while nothing is prepared. */
    public long getCurrentPosition() {
        return prepared ? player.getCurrentPosition() : 0;
    }

    /** Drops the current media; setDataSource loads the next one. */
    public void reset() {
        mainHandler.removeCallbacksAndMessages(null);
        prepared = false;
        startWhenPrepared = false;
        seekWhenPrepared = -1;
        if (player != null) {
            // reset() is allowed in every state, including after an error.
            player.reset();
        }
    }

    /** Frees the MediaPlayer. Safe to call more than once; setDataSource creates a new one. */
    public void release() {
        mainHandler.removeCallbacksAndMessages(null);
        prepared = false;
        startWhenPrepared = false;
        if (player != null) {
            player.release();
            player = null;
        }
    }

    private MediaPlayer createPlayer() {
        MediaPlayer mp = new MediaPlayer();
        mp.setDisplay(display);
        mp.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
            @Override
            public void onPrepared(MediaPlayer mp) {
                prepared = true;
                if (seekWhenPrepared >= 0) {
                    mp.seekTo((int) seekWhenPrepared);
                    seekWhenPrepared = -1;
                }
                if (startWhenPrepared) {
                    startWhenPrepared = false;
                    mp.start();
                }
                if (preparedListener != null) {
                    preparedListener.onPrepared();
                }
            }
        });
        mp.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mp) {
                if (completionListener != null) {
                    completionListener.onCompletion();
                }
            }
        });
        mp.setOnErrorListener(new MediaPlayer.OnErrorListener() {
            @Override
            public boolean onError(MediaPlayer mp, int what, int extra) {
                prepared = false;
                startWhenPrepared = false;
                if (errorListener != null) {
                    errorListener.onError(new Exception("MediaPlayer error " + what + ", extra " + extra));
                }
                // Always handled here, so MediaPlayer does not go on to report a completion.
                return true;
            }
        });
        return mp;
    }

    private void reportError(final Exception e) {
        prepared = false;
        startWhenPrepared = false;
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                if (errorListener != null) {
                    errorListener.onError(e);
                }
            }
        });
    }
}
