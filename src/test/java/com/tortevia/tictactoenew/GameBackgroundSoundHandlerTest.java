package com.tortevia.tictactoenew;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.media.MediaPlayer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class GameBackgroundSoundHandlerTest {

    @Test
    public void trackLoopsAndPlaysOnlyWhileBackgroundSoundIsOn() {
        // The host plays no real audio: every track is taken as a 30 s clip.
        ShadowMediaPlayer.setMediaInfoProvider(dataSource -> new ShadowMediaPlayer.MediaInfo(30000, 0));
        List<MediaPlayer> players = new ArrayList<>();
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(player));

        GameBackgroundSoundHandler handler = new GameBackgroundSoundHandler();
        handler.initMediaPlayer(RuntimeEnvironment.getApplication(), R.raw.something_to_save_30s);
        MediaPlayer player = players.get(0);

        Datastore.getInstance().setBackgroundSound(false);
        handler.startBackgroundSound();
        assertFalse(player.isPlaying());

        Datastore.getInstance().setBackgroundSound(true);
        handler.startBackgroundSound();
        assertTrue(player.isPlaying());
        assertTrue(player.isLooping());

        handler.pauseBackgroundSound();
        assertFalse(player.isPlaying());

        // After release, the activity's later calls find no player and do nothing.
        handler.releaseMediaPlayer();
        handler.startBackgroundSound();
        handler.pauseBackgroundSound();
    }
}
