/*
 * Drives Android text-to-speech for two jobs: speaking text aloud and synthesizing it into a file
 * named after the utterance id. The engine starts asynchronously, and until onInit reports
 * success, ready stays false and speak only posts an error status. Files being synthesized wait in
 * pendingFiles and move to files when the engine reports the utterance done. Every outcome is
 * posted as an UtteranceEvent or a StatusEvent.
 */
package com.quanovio.nqwlibrary.media;

import android.content.Context;
import android.speech.tts.TextToSpeech;
import android.speech.tts.UtteranceProgressListener;
import android.text.Html;

import androidx.annotation.Nullable;

import java.io.File;
import java.util.Collections;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

public class TtsSpeaker {

    private final File outputDir;

    @Nullable
    private TextToSpeech tts;

    // Synchronized: the engine's progress callbacks change them on its own thread.
    private final Map<String, File> files;
    /**
     * Holds synthesis targets that are not yet confirmed; only files, filled from onDone, backs
     * getFile and the cache check in speak.
     */
    private final Map<String, File> pendingFiles;
    private boolean ready;

    /*
     * Utterance codes: 1 started, 2 done, -2 error, -3 language not available.
     */
    private final UtteranceProgressListener listener = new UtteranceProgressListener() {
        @Override
        public void onStart(String utteranceId) {

            PlayerEvent.UtteranceEvent.post(
                    utteranceId,
                    1
            );
        }

        @Override
        public void onDone(String utteranceId) {

            File synthesizedFile = TtsSpeaker.this.pendingFiles.remove(utteranceId);
            // A spoken utterance has no file; it is done too.
            if (synthesizedFile != null)
                TtsSpeaker.this.files.put(utteranceId, synthesizedFile);
            PlayerEvent.UtteranceEvent.post(
                    utteranceId,
                    2
            );

        }

        @Override
        public void onError(String utteranceId) {

            // A failed utterance is dropped from both maps, so a later speak call synthesizes it
            // again instead of reporting the old file.
            TtsSpeaker.this.pendingFiles.remove(utteranceId);
            TtsSpeaker.this.files.remove(utteranceId);
            PlayerEvent.UtteranceEvent.post(
                    utteranceId,
                    -2
            );
        }
    };

    public TtsSpeaker(
            Context context,
            File outputDir
    ) {

        this.ready = false;
        this.outputDir = outputDir;
        this.files = Collections.synchronizedMap(new HashMap<>());
        this.pendingFiles = Collections.synchronizedMap(new HashMap<>());
        this.tts = new TextToSpeech(
                context,
                new TextToSpeech.OnInitListener() {
                    @Override
                    public void onInit(int status) {

                        if (status == TextToSpeech.SUCCESS) {
                            // The progress listener is attached only after a successful start, and
                            // SUCCESS (0) is then posted as a status.
                            TtsSpeaker.this.tts.setOnUtteranceProgressListener(TtsSpeaker.this.listener);
                            TtsSpeaker.this.ready = true;
                            PlayerEvent.StatusEvent.post(status);
                        } else {
                            TtsSpeaker.this.ready = false;
                            // Any failure is reported as TextToSpeech.ERROR rather than as the
                            // original status.
                            PlayerEvent.StatusEvent.post(TextToSpeech.ERROR);
                        }
                    }
                }
        );
    }

    private boolean applyLanguage(Locale locale) {

        if (this.tts != null && this.ready) {
            int status = this.tts.setLanguage(locale);

            // Only the three available results count; missing language data or an unsupported
            // language returns false.
            return (status == TextToSpeech.LANG_AVAILABLE || status == TextToSpeech.LANG_COUNTRY_AVAILABLE || status == TextToSpeech.LANG_COUNTRY_VAR_AVAILABLE);
        }
        return false;
    }

    public void stop() {

        if (this.tts != null && this.ready)
            this.tts.stop();
        // Clearing pendingFiles means a stopped synthesis never lands in files, even if onDone
        // arrives later.
        this.pendingFiles.clear();
    }

    public File getFile(String utteranceId) {

        return this.files.get(utteranceId);
    }

    public void speak(
            String utteranceId,
            String language,
            String text,
            boolean play,
            boolean synthesize
    ) {

        File speech = this.files.get(utteranceId);
        // A synthesize request whose file is already recorded and still on disk is answered with
        // done at once, without the engine; spoken requests skip this shortcut.
        if (synthesize && speech != null && speech.exists()) {
            PlayerEvent.UtteranceEvent.post(
                    utteranceId,
                    2
            );
            return;
        }
        if (this.tts != null && this.ready) {

            // The language string becomes a Locale directly; for example, "de" gives new
            // Locale("de").
            if (this.applyLanguage(new Locale(language))) {
                int status;
                if (synthesize) {
                    File outputFile = new File(this.outputDir, utteranceId);

                    // Registered before the call so that onDone, which may run on the engine's
                    // thread, finds it.
                    this.pendingFiles.put(utteranceId, outputFile);
                    status = this.tts.synthesizeToFile(
                            Html.fromHtml(text).toString(),
                            null,
                            outputFile,
                            utteranceId
                    );
                } else {
                    status = this.tts.speak(
                            Html.fromHtml(text).toString(),
                            play ? TextToSpeech.QUEUE_ADD : TextToSpeech.QUEUE_FLUSH,
                            null,
                            utteranceId
                    );
                }

                // An immediate ERROR undoes the pending entry and reports -2 for the utterance.
                if (status == TextToSpeech.ERROR) {
                    this.pendingFiles.remove(utteranceId);
                    PlayerEvent.UtteranceEvent.post(
                            utteranceId,
                            -2
                    );
                }
            } else {
                // -3 is posted when the language cannot be set.
                PlayerEvent.UtteranceEvent.post(
                        utteranceId,
                        -3
                );
            }
        } else {
            // The engine is absent or not ready; -1 reaches NqwPlayerUi as the not-ready message.
            PlayerEvent.StatusEvent.post(TextToSpeech.ERROR);
        }
    }
}
