// Stand-in for ExoMedia's com.devbrackets.android.exomedia.ui.widget.VideoView, written from this
// project's callers. A FrameLayout holding a SurfaceView that the AudioPlayer stand-in's
// android.media.MediaPlayer draws on. setVideoURI prepares the video asynchronously, and the
// listeners are called on the main thread.
package com.devbrackets.android.exomedia.ui.widget;

import android.content.Context;
import android.net.Uri;
import android.util.AttributeSet;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.widget.FrameLayout;

import com.devbrackets.android.exomedia.AudioPlayer;
import com.devbrackets.android.exomedia.listener.OnCompletionListener;
import com.devbrackets.android.exomedia.listener.OnErrorListener;
import com.devbrackets.android.exomedia.listener.OnPreparedListener;

public class VideoView extends FrameLayout {
    private final AudioPlayer player;
    private Uri videoUri;

    public VideoView(Context context, AttributeSet attrs) {
        super(context, attrs);
        player = new AudioPlayer(context);
        SurfaceView surfaceView = new SurfaceView(context);
        surfaceView.getHolder().addCallback(new SurfaceHolder.Callback() {
            @Override
            public void surfaceCreated(SurfaceHolder holder) {
                player.setDisplay(holder);
            }

            @Override
            public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
            }

            @Override
            public void surfaceDestroyed(SurfaceHolder holder) {
                player.setDisplay(null);
            }
        });
        addView(surfaceView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
    }

    public void setOnPreparedListener(OnPreparedListener listener) {
        player.setOnPreparedListener(listener);
    }

    public void setOnCompletionListener(OnCompletionListener listener) {
        player.setOnCompletionListener(listener);
    }

    public void setOnErrorListener(OnErrorListener listener) {
        player.setOnErrorListener(listener);
    }

    /** Loads the video and starts preparing it; onPrepared or onError follows. */
    public void setVideoURI(Uri uri) {
        videoUri = uri;
        player.setDataSource(uri);
    }

    /** Starts or resumes playback; before the video is prepared, playback starts once it is. */
    public void start() {
        player.start();
    }

    public void pause() {
        player.pause();
    }

    public boolean isPlaying() {
        return player.isPlaying();
    }

    /** Moves to the given position in milliseconds, or does so once the video is prepared. */
    public void seekTo(long milliseconds) {
        player.seekTo(milliseconds);
    }

    /**
     * Plays the current video again from the beginning, loading it again if it was stopped or
     * failed. Returns false when no video was set.
     */
    public boolean restart() {
        if (videoUri == null) {
            return false;
        }
        if (player.isPrepared()) {
            player.seekTo(0);
        } else {
            player.setDataSource(videoUri);
        }
        player.start();
        return true;
    }

    /** Stops playback and unloads the video; setVideoURI or restart() loads it again. */
    public void stopPlayback() {
        player.reset();
    }

    /** Duration in milliseconds, or 0 while nothing is prepared. */
    public long getDuration() {
        return player.getDuration();
    }

    /** Position in milliseconds, or 0 while nothing is prepared. */
    public long getCurrentPosition() {
        return player.getCurrentPosition();
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        player.release();
    }
}
