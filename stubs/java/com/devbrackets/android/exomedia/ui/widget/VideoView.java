// Stand-in for ExoMedia's com.devbrackets.android.exomedia.ui.widget.VideoView, written from this
// project's callers. A FrameLayout holding a SurfaceView that an android.media.MediaPlayer draws
// on. setVideoURI prepares the video asynchronously, and the listeners are called on the main
// thread.
package com.devbrackets.android.exomedia.ui.widget;

import android.content.Context;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.widget.FrameLayout;

import com.devbrackets.android.exomedia.listener.OnCompletionListener;
import com.devbrackets.android.exomedia.listener.OnErrorListener;
import com.devbrackets.android.exomedia.listener.OnPreparedListener;

public class VideoView extends FrameLayout {
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private SurfaceHolder surfaceHolder;
    private MediaPlayer player;
    private Uri videoUri;
    private boolean prepared;
    private boolean startWhenPrepared;
    private long seekWhenPrepared = -1;
    private OnPreparedListener preparedListener;
    private OnCompletionListener completionListener;
    private OnErrorListener errorListener;

    public VideoView(Context context) {
        this(context, null);
    }

    public VideoView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public VideoView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        SurfaceView surfaceView = new SurfaceView(context);
        surfaceView.getHolder().addCallback(new SurfaceHolder.Callback() {
            @Override
            public void surfaceCreated(SurfaceHolder holder) {
                surfaceHolder = holder;
                if (player != null) {
                    player.setDisplay(holder);
                }
            }

            @Override
            public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
            }

            @Override
            public void surfaceDestroyed(SurfaceHolder holder) {
                surfaceHolder = null;
                if (player != null) {
                    player.setDisplay(null);
                }
            }
        });
        addView(surfaceView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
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

    /** Loads the video and starts preparing it; onPrepared or onError follows. */
    public void setVideoURI(Uri uri) {
        videoUri = uri;
        load();
    }

    /** Starts or resumes playback; before the video is prepared, playback starts once it is. */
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

    public boolean isPlaying() {
        return prepared && player.isPlaying();
    }

    /** Moves to the given position in milliseconds, or does so once the video is prepared. */
    public void seekTo(long milliseconds) {
        if (prepared) {
            player.seekTo((int) milliseconds);
        } else {
            seekWhenPrepared = milliseconds;
        }
    }

    /**
     * Plays the current video again from the beginning, loading it again if it was stopped or
     * failed. Returns false when no video was set.
     */
    public boolean restart() {
        if (videoUri == null) {
            return false;
        }
        if (prepared) {
            player.seekTo(0);
            player.start();
        } else {
            load();
            startWhenPrepared = true;
        }
        return true;
    }

    /** Stops playback and unloads the video; setVideoURI or restart() loads it again. */
    public void stopPlayback() {
        mainHandler.removeCallbacksAndMessages(null);
        prepared = false;
        startWhenPrepared = false;
        seekWhenPrepared = -1;
        if (player != null) {
            // reset() is allowed in every state, including after an error.
            player.reset();
        }
    }

    /** Duration in milliseconds, or 0 while nothing is prepared. */
    public long getDuration() {
        return prepared ? Math.max(0, player.getDuration()) : 0;
    }

    /** Position in milliseconds, or 0 while nothing is prepared. */
    public long getCurrentPosition() {
        return prepared ? player.getCurrentPosition() : 0;
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        mainHandler.removeCallbacksAndMessages(null);
        prepared = false;
        if (player != null) {
            player.release();
            player = null;
        }
    }

    private void load() {
        mainHandler.removeCallbacksAndMessages(null);
        prepared = false;
        startWhenPrepared = false;
        seekWhenPrepared = -1;
        if (player == null) {
            player = createPlayer();
        } else {
            player.reset();
        }
        try {
            if (surfaceHolder != null) {
                player.setDisplay(surfaceHolder);
            }
            player.setDataSource(getContext(), videoUri);
            player.prepareAsync();
        } catch (final Exception e) {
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

    private MediaPlayer createPlayer() {
        MediaPlayer mp = new MediaPlayer();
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
}
