/*
 * Event types posted on the default EventBus by the player and the speaker. All of them share a
 * base code field. State events also carry the AudioPlayer, position events add a position and
 * duration under state code 4, and utterance events add an utterance id to a status code. Each
 * subclass has a static post that builds and sends one instance.
 */
package com.quanovio.nqwlibrary.media;

import org.greenrobot.eventbus.EventBus;

public abstract class PlayerEvent {

    public final int code;

    /**
     * Private constructors mean every event is built within PlayerEvent, through the post methods.
     */
    private PlayerEvent(int code) {

        this.code = code;
    }

    public static class PositionEvent
            extends PlayerStateEvent {

        final int position;
        final int duration;

        private PositionEvent(
                AudioPlayer player,
                int position,
                int duration
        ) {

            // Fixed to code 4, so with EventBus's default event inheritance, subscribers to
            // PlayerStateEvent receive position events too.
            super(player, 4);
            this.position = position;
            this.duration = duration;
        }

        static void post(
                AudioPlayer player,
                int position,
                int duration
        ) {

            EventBus.getDefault().post(
                    new PositionEvent(player, position, duration)
            );
        }
    }

    public static class PlayerStateEvent
            extends PlayerEvent {

        public final AudioPlayer player;

        private PlayerStateEvent(AudioPlayer player, int code) {

            super(code);
            this.player = player;
        }

        static void post(
                AudioPlayer player,
                int code
        ) {

            EventBus.getDefault().post(
                    new PlayerStateEvent(player, code)
            );
        }
    }

    public static class StatusEvent
            extends PlayerEvent {

        private StatusEvent(int code) {

            super(code);
        }

        /**
         * The only public post, called by TtsSpeaker with engine status codes.
         */
        public static void post(int status) {

            EventBus.getDefault().post(new StatusEvent(status));
        }
    }

    public static class UtteranceEvent
            extends StatusEvent {

        public final String utteranceId;

        private UtteranceEvent(String utteranceId, int code) {

            super(code);
            this.utteranceId = utteranceId;
        }

        static void post(
                String utteranceId,
                int code
        ) {

            EventBus.getDefault().post(
                    new UtteranceEvent(utteranceId, code)
            );
        }
    }
}
