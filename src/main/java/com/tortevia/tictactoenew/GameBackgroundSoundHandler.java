package com.tortevia.tictactoenew;

import android.content.Context;
import android.media.MediaPlayer;

/**
 * Plays one raw sound resource on a loop through a MediaPlayer. Playback starts only while the
 * background sound setting in Datastore is on. Callers swap tracks by releasing the player and
 * initialising it again with another resource.
 */
public class GameBackgroundSoundHandler {

    private MediaPlayer mediaPlayer;

    /**
     * Prepares the track without starting it. MediaPlayer.create returns null when the resource
     * cannot be played; the other methods then do nothing.
     */
    public void initMediaPlayer(Context context, int rawResId) {
        mediaPlayer = MediaPlayer.create(context, rawResId);
        if (mediaPlayer != null) {
            mediaPlayer.setLooping(true);
        }
    }

    public void startBackgroundSound() {
        if (mediaPlayer != null && Datastore.getInstance().isBackgroundSound() && !mediaPlayer.isPlaying()) {
            mediaPlayer.start();
        }
    }

    /**
     * The position is kept, so the next start resumes the track where it stopped.
     */
    public void pauseBackgroundSound() {
        if (mediaPlayer != null && mediaPlayer.isPlaying()) {
            mediaPlayer.pause();
        }
    }

    public void releaseMediaPlayer() {
        if (mediaPlayer != null) {
            mediaPlayer.release();
            mediaPlayer = null;
        }
    }
}
