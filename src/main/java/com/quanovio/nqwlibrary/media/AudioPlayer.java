/*
 * Wraps one MediaPlayer as a small state machine and posts every transition on the event bus as a
 * PlayerStateEvent. load resets the player, sets the file and prepares it asynchronously.
 * onPrepared moves to prepared and starts playback, and the completion and error callbacks move to
 * done or error. While the state is 4, a handler-driven poller posts the position once a second.
 */
package com.quanovio.nqwlibrary.media;

import android.media.MediaPlayer;
import android.os.Handler;

import java.io.File;
import java.io.IOException;

public class AudioPlayer
        implements MediaPlayer.OnCompletionListener,
        MediaPlayer.OnPreparedListener,
        MediaPlayer.OnErrorListener {

    final private Handler handler;
    final private MediaPlayer mediaPlayer;
    private int state;
    private boolean ready;
    /**
     * Reschedules itself only while playing, so it stops on its own once the state changes;
     * setState also removes it.
     */
    private final Runnable progressPoller = new Runnable() {
        @Override
        public void run() {

            // 4: playing
            if (AudioPlayer.this.getState() == 4) {
                // Post player position every second
                PlayerEvent.PositionEvent.post(
                        AudioPlayer.this,
                        AudioPlayer.this.mediaPlayer.getCurrentPosition(),
                        AudioPlayer.this.mediaPlayer.getDuration()
                );
                AudioPlayer.this.handler.postDelayed(this, 1000);
            }
        }
    };

    public AudioPlayer() {

        super();
        this.ready = true;
        // The no-argument Handler binds to the calling thread's Looper, so the player must be
        // built on a thread that has one, and the poller runs on that thread.
        this.handler = new Handler();
        this.mediaPlayer = new MediaPlayer();
        this.mediaPlayer.setOnPreparedListener(this);
        this.mediaPlayer.setOnCompletionListener(this);
        this.mediaPlayer.setOnErrorListener(this);
        this.setState(1);
    }

    private synchronized int getState() {

        return this.state;
    }

    /*
     * States: 1 stopped, 2 preparing, 3 prepared, 4 playing, 5 paused, 7 done, -1 error.
     */
    private synchronized void setState(int state) {

        this.state = state;
        // Post to eventbus
        PlayerEvent.PlayerStateEvent.post(this, state);
        // Only a transition into 4 schedules the first poll.
        if (state == 4)
            this.handler.postDelayed(this.progressPoller, 1000);
        else
            this.handler.removeCallbacks(this.progressPoller);
    }

    public boolean isReady() {

        return this.ready;
    }

    public synchronized void seekTo(int position) {

        this.mediaPlayer.seekTo(position);
    }

    public synchronized void load(File dataSource) {

        if (this.ready) {
            // Resetting first returns the MediaPlayer to idle, which setDataSource requires, and
            // posts state 1.
            this.reset();
            // Set data set
            if (dataSource != null) {

                try {
                    this.setState(2);
                    this.mediaPlayer.setDataSource(dataSource.getPath());
                    // Async preparing
                    this.mediaPlayer.prepareAsync();
                } catch (IOException | IllegalStateException ignore) {

                    // A failed data source posts -1 and then resets, so listeners see error
                    // immediately followed by stopped.
                    this.setState(-1);
                    this.reset();
                }
            } else {

                this.setState(-1);
                this.reset();
            }
        }
    }

    public synchronized void pause() {

        this.setState(5);
        this.mediaPlayer.pause();
    }

    /**
     * Convenience method
     *
     * @return true if it was playing and pause() was executed
     */
    public synchronized boolean pauseIfPlaying() {

        int state = this.getState();
        if (this.ready && state == 4) {
            this.pause();
            return true;
        }
        return false;
    }


    public synchronized void play() {

        this.setState(4);
        this.mediaPlayer.start();
    }

    public synchronized void reset() {

        this.setState(1);
        this.mediaPlayer.reset();
    }

    // MediaPlayer.OnPreparedListener
    @Override
    public void onPrepared(MediaPlayer mp) {

        this.setState(3);
        this.play();
    }

    // MediaPlayer.OnCompletionListener
    @Override
    public void onCompletion(MediaPlayer mp) {

        // Returning false from onError makes MediaPlayer also call onCompletion; this check stops
        // the error state from being overwritten with 7.
        if (this.getState() != -1)
            this.setState(7);
    }

    @Override
    public boolean onError(
            MediaPlayer mp,
            int what,
            int extra
    ) {

        this.setState(-1);
        return false; // In error state on next iteration from onCompletion
    }
}
