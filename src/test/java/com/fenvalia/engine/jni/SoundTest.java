/*
 * Exercises the engine's sound manager: effects load into a SoundPool and play once the pool
 * reports loading done, and music goes through a MediaPlayer gated by a static music flag. Private
 * fields are read by reflection to reach Robolectric's records of plays and player state.
 */
package com.fenvalia.engine.jni;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.media.MediaPlayer;
import android.media.SoundPool;

import com.fenvalia.host.GameCase;

import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowSoundPool;
import org.robolectric.util.ReflectionHelpers;

/** Sound effects and music, called as the engine calls them. */
public class SoundTest extends GameCase {
    private CPJNISound sound;

    /** The engine's sound manager outlives a test in this host, so each test starts a new one. */
    @Before
    public void newSoundManager() {
        // Clearing the cached field makes getSoundManager build a new manager.
        ReflectionHelpers.setField(CPJNILib.getInstance(), "soundManager", null);
        sound = CPJNILib.getSoundManager();
        sound.init();
    }

    @Test
    public void effectsLoadQueuePlayAndReload() throws Exception {
        // Ids count up from 1, and a file that cannot be loaded gives -1.
        assertEquals(1, sound.loadWav("sounds/click.caf"));
        assertEquals(2, sound.loadWav("sounds/tone.caf"));
        assertEquals(-1, sound.loadWav("sounds/none.caf"));
        sound.wavVolume(150);
        // The play is accepted but queued until onLoadComplete, and it keeps its volume: 150 comes
        // out as 0.99, while the play after it uses 0.5.
        assertTrue(sound.playWav(2));
        assertTrue(plays().isEmpty());
        sound.onLoadComplete(pool(), 0, 0);
        sound.wavVolume(50);
        assertTrue(sound.playWav(2));
        assertEquals(2, plays().size());
        assertEquals(0.99f, plays().get(0).leftVolume, 0);
        assertEquals(0.5f, plays().get(1).leftVolume, 0);

        sound.freeWav(1);
        assertFalse(sound.playWav(1));
        // While paused, playWav refuses; resume reloads the effects, after which a play queues
        // again until the next load completes.
        sound.onPause();
        assertFalse(sound.playWav(2));
        sound.onResume();
        await(() -> !ReflectionHelpers.<Boolean>getField(sound, "mReloadingSounds"));
        assertTrue(sound.playWav(2));
        assertTrue(plays().isEmpty());
        sound.onLoadComplete(pool(), 0, 0);
        assertEquals(1, plays().size());
    }

    @Test
    public void musicPlaysOnlyWithTheMusicFlag() {
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1000, 0));
        // The flag is static and outlives the test, so each step sets it and the end clears it.
        CPJNISound.setMusicFlag(false);
        assertTrue(sound.loadMod("sounds/tone.ogg"));
        MediaPlayer player = ReflectionHelpers.getField(sound, "mModPlayer");
        assertFalse(sound.playMod());
        idle();
        assertFalse(player.isPlaying());

        CPJNISound.setMusicFlag(true);
        assertTrue(sound.playMod());
        assertTrue(player.isPlaying());
        // A volume of 40 reaches the player as 0.4.
        sound.modVolume(40);
        assertEquals(0.4f, shadowOf(player).getLeftVolume(), 0);
        assertTrue(sound.stopMod());
        assertFalse(player.isPlaying());
        assertTrue(sound.playMod());
        assertTrue(player.isPlaying());

        sound.onPause();
        assertFalse(player.isPlaying());
        sound.onResume();
        assertTrue(player.isPlaying());
        assertTrue(sound.freeMod());
        assertFalse(player.isPlaying());
        CPJNISound.setMusicFlag(false);
    }

    private SoundPool pool() {
        return ReflectionHelpers.getField(sound, "mSoundPool");
    }

    private List<ShadowSoundPool.Playback> plays() {
        return ReflectionHelpers.getField(shadowOf(pool()), "playedSounds");
    }
}
