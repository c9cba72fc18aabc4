/*
 * Exercises the app's audio on Robolectric shadows: text read aloud by the speaker icon, an audio
 * guide played from the player bar, playback across leaving and returning to the app, and
 * AudioPlayer's state events. The create listener keeps every shadow MediaPlayer, so tests reach
 * the player the app made as players.get(0). addMedia gives a file path a duration before the app
 * loads it, because ShadowMediaPlayer plays only data sources it has media info for. The activity
 * is kept in a field so @After can pause and stop it, and only playerStateChanges subscribes to
 * EventBus to fill states.
 */
package com.quanovio.nqwlibrary.media;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.speech.tts.TextToSpeech;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.test.platform.app.InstrumentationRegistry;

import com.quanovio.coded4walking.C4wApp;
import com.quanovio.coded4walking.C4wMainActivity;
import com.quanovio.coded4walking.R;
import com.quanovio.coded4walking.TestApp;
import com.quanovio.coded4walking.views.C4wCustomLabel;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowTextToSpeech;
import org.robolectric.shadows.util.DataSource;

@RunWith(RobolectricTestRunner.class)
public class AudioTest {
    /**
     * State codes in the order published; position updates are left out, so the list holds only
     * state changes.
     */
    private final List<Integer> states = new ArrayList<>();
    /**
     * Every shadow player created during the test, in creation order.
     */
    private final List<ShadowMediaPlayer> players = new ArrayList<>();
    private C4wMainActivity activity;

    @Before
    public void recordPlayers() {
        // Called for each MediaPlayer created, including those the app makes internally.
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(shadow));
    }

    /** The activity leaves the screen, so its player and bar take no events of later tests. */
    @After
    public void leaveTheApp() {
        // Null when a test fails before starting the activity.
        if (activity != null) {
            leave(activity);
        }
    }

    @Subscribe
    public void onPlayerState(PlayerEvent.PlayerStateEvent event) {
        if (!(event instanceof PlayerEvent.PositionEvent)) {
            states.add(event.code);
        }
    }

    private static void addMedia(File file, ShadowMediaPlayer.MediaInfo info) {
        // Media info is keyed by the DataSource of the path, so the app must load the file under
        // that same path string.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(file.getPath()), info);
    }

    /** The place page of the Cathedral, its audio guide downloaded earlier and lasting a minute. */
    private C4wMainActivity openAudioGuide() throws Exception {
        TestApp.isolate();
        TestApp.install(TestApp.DATA);
        // The stub is copied into the downloads directory under the name the place's guide uses;
        // mkdirs creates the directory when an isolated run has none.
        File audio = new File(C4wApp.getDownloadsDir(), "town_p2_audio");
        audio.getParentFile().mkdirs();
        Files.copy(new File(TestApp.DATA, "stubs/downloads/town_p2_audio").toPath(), audio.toPath());
        // 60000 ms long with no preparation delay, so playback starts as soon as the app prepares
        // it.
        addMedia(audio, new ShadowMediaPlayer.MediaInfo(60000, 0));
        activity = TestApp.startPastIntro();
        activity.onShowPlace("c4w.112", C4wApp.getPoi("town_p2"), C4wApp.getRoute("town_r1"));
        TestApp.idle();
        C4wCustomLabel links = activity.findViewById(R.id.links_label);
        // The label is clicked only when it is not open yet, so the "Audio guide" link can then be
        // tapped.
        if (!links.isOpen()) {
            links.performClick();
        }
        TestApp.tap(activity, "Audio guide");
        return activity;
    }

    private static int progress(C4wMainActivity activity) {
        // Progress counts milliseconds, as the 45000 used below for 0:45 shows.
        return ((SeekBar) activity.findViewById(R.id.player_seek)).getProgress();
    }

    private static Object playIcon(C4wMainActivity activity) {
        // The play button's tag holds the drawable it currently shows, which tells playing (pause
        // icon) from paused (play icon).
        return activity.findViewById(R.id.player_play).getTag();
    }

    @Test
    public void speakerIconReadsTheTextAloud() throws Exception {
        TestApp.isolate();
        TestApp.install(TestApp.DATA);
        activity = TestApp.startPastIntro();
        ShadowTextToSpeech tts = shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance());
        // The test reports a successful init itself, so the app can use the engine.
        tts.getOnInitListener().onInit(TextToSpeech.SUCCESS);
        activity.onShowPlace("c4w.112", C4wApp.getPoi("town_p1"), C4wApp.getRoute("town_r1"));
        TestApp.idle();
        View bar = activity.findViewById(R.id.n_media_ui);
        // no voice for the text's language: the bar tells so
        TestApp.tap(activity, "c4w_tv_action");
        assertEquals(View.VISIBLE, bar.getVisibility());
        assertEquals(activity.getString(R.string.tts_language_unavailable),
                ((TextView) activity.findViewById(R.id.player_status)).getText().toString());

        ShadowTextToSpeech.addLanguageAvailability(Locale.ENGLISH);
        TestApp.tap(activity, "c4w_tv_action");
        // With English available the tap synthesizes the text to a file; that file is then given
        // 10 s of media so the player can load it.
        File speech = tts.getLastSynthesizeToFile();
        assertEquals("On this walk, stop here for water.", tts.getLastSynthesizeToFileText().trim());
        addMedia(speech, new ShadowMediaPlayer.MediaInfo(10000, 0));
        // Finishing the utterance whose id is the file's name makes the app play the file, which
        // the progress and pause icon below confirm.
        tts.getUtteranceProgressListener().onDone(speech.getName());
        TestApp.idle();
        assertTrue(progress(activity) > 0);
        assertEquals(R.drawable.ic_player_pause, playIcon(activity));

        // next ends the narration
        TestApp.tap(activity, "player_next");
        // players.get(0) is the player that was narrating.
        assertFalse(players.get(0).isReallyPlaying());
        // a text spoken without a file ends as done too
        TtsSpeaker speaker = new TtsSpeaker(activity, activity.getCacheDir());
        // The new speaker makes its own TextToSpeech instance, so the latest instance is fetched
        // again.
        ShadowTextToSpeech voice = shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance());
        voice.getOnInitListener().onInit(TextToSpeech.SUCCESS);
        speaker.speak("spoken", "en", "Hello", true, false);
        // The id passed to onDone must match the "spoken" id given to speak.
        voice.getUtteranceProgressListener().onDone("spoken");
        TestApp.idle();
        assertEquals(activity.getString(R.string.tts_done), ((TextView) activity.findViewById(R.id.player_status)).getText().toString());
    }

    @Test
    public void audioAssetPlaysAndResumesAfterReturning() throws Exception {
        openAudioGuide();
        ShadowMediaPlayer player = players.get(0);
        assertTrue(player.isReallyPlaying());
        assertTrue(progress(activity) > 0);
        // the user leaves the app: the guide waits, and plays on when the user comes back
        leave(activity);
        // The position at leaving is read first; after idling it must not have moved, so the guide
        // is paused, not just silent.
        int left = player.getCurrentPositionRaw();
        assertFalse(player.isReallyPlaying());
        TestApp.idle();
        assertEquals(left, player.getCurrentPositionRaw());
        comeBack(activity);
        assertTrue(player.isReallyPlaying());
        assertEquals(R.drawable.ic_player_pause, playIcon(activity));
        // paused before leaving, it stays paused
        TestApp.tap(activity, "player_play");
        leave(activity);
        comeBack(activity);
        assertFalse(player.isReallyPlaying());
        assertEquals(R.drawable.ic_player_play, playIcon(activity));
    }

    private static void leave(C4wMainActivity activity) {
        // Pause then stop, the order Android uses when an activity leaves the screen.
        InstrumentationRegistry.getInstrumentation().callActivityOnPause(activity);
        InstrumentationRegistry.getInstrumentation().callActivityOnStop(activity);
    }

    private static void comeBack(C4wMainActivity activity) throws InterruptedException {
        // Restart, start and resume in the platform's order; idling lets resume's posted work run
        // before the checks.
        InstrumentationRegistry.getInstrumentation().callActivityOnRestart(activity);
        InstrumentationRegistry.getInstrumentation().callActivityOnStart(activity);
        InstrumentationRegistry.getInstrumentation().callActivityOnResume(activity);
        TestApp.idle();
    }

    @Test
    public void playerBarButtonsSeekBarAndTime() throws Exception {
        openAudioGuide();
        TextView time = activity.findViewById(R.id.player_position);
        TestApp.tap(activity, "player_play");
        assertEquals(R.drawable.ic_player_play, playIcon(activity));
        int paused = progress(activity);
        // Idling while paused must leave the seek bar where it was.
        TestApp.idle();
        assertEquals(paused, progress(activity));

        // the user drags the seek bar to 0:45, then plays
        SeekBar seek = activity.findViewById(R.id.player_seek);
        // fromUser is true so the app treats this as the user's drag to 45000 ms.
        shadowOf(seek).getOnSeekBarChangeListener().onProgressChanged(seek, 45000, true);
        TestApp.tap(activity, "player_play");
        assertTrue(progress(activity) > 45000);
        // Only the first six characters are compared, so any time from 0:40 to 0:49 passes.
        assertEquals("00 : 4", time.getText().toString().substring(0, 6));
        // previous starts it again
        TestApp.tap(activity, "player_previous");
        assertTrue(progress(activity) < 45000);
        // played to the end: the play icon and the start again
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(1));
        assertEquals(R.drawable.ic_player_play, playIcon(activity));
        assertEquals(0, progress(activity));
    }

    @Test
    public void playerStateChanges() throws Exception {
        EventBus.getDefault().register(this);
        // An empty file is enough, since the shadow player uses the media info, not the file's
        // bytes.
        File file = new File(RuntimeEnvironment.getApplication().getFilesDir(), "clip");
        file.createNewFile();
        ShadowMediaPlayer.MediaInfo info = new ShadowMediaPlayer.MediaInfo(3000, 0);
        addMedia(file, info);
        AudioPlayer player = new AudioPlayer();
        player.load(file);
        ShadowLooper.idleMainLooper();
        // true shows that loading started playback; the second call finds it already paused.
        assertTrue(player.pauseIfPlaying());
        assertFalse(player.pauseIfPlaying());
        player.play();
        // Five seconds outlast the 3 s clip, so it reaches completion (7).
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        // 1 stopped, 2 preparing, 3 prepared, 4 playing, 5 paused, 7 done
        assertEquals(List.of(1, 1, 2, 3, 4, 5, 4, 7), states);
        assertFalse(player.pauseIfPlaying());

        // an error during playback is not overwritten by the completion that follows it
        info.scheduleErrorAtOffset(1000, 1, 0);
        states.clear();
        player.load(file);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        // Loading alone starts playback again: 1, 2, 3, 4, then the error -1 and no 7.
        assertEquals(List.of(1, 2, 3, 4, -1), states);
        // no file to load
        states.clear();
        player.load(null);
        // A null file gives stopped, the error code, then stopped again.
        assertEquals(List.of(1, -1, 1), states);
        EventBus.getDefault().unregister(this);
    }
}
