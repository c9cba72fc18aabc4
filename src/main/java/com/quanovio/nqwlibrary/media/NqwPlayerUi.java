/*
 * Custom player control bar that tints its inflated child views from XML attributes and mirrors
 * bus events onto them. onPlayerEvent switches between a progress row (seek bar, position text and
 * buttons) and a status row for speech messages. Button taps and user seeks go to the single
 * registered Listener. The play button's tag holds the icon currently shown; state events set it,
 * and onClick reads it to choose between play and pause.
 */
package com.quanovio.nqwlibrary.media;

import res.ChartAttr;
import res.ChartStyleable;
import res.DrawableIds;
import res.LayoutIds;
import res.StringIds;
import res.ViewIds;

import androidx.core.content.ContextCompat;

import androidx.core.graphics.drawable.DrawableCompat;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.os.Parcelable;
import android.util.AttributeSet;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.StringRes;
import androidx.constraintlayout.widget.ConstraintLayout;

import java.util.Locale;

public class NqwPlayerUi
        extends ConstraintLayout
        implements View.OnClickListener {

    private ImageView playButton;
    private TextView positionText;
    private TextView statusText;
    private SeekBar seekBar;
    private NqwPlayerUi.Listener listener;
    private LinearLayout progressLayout;
    private LinearLayout statusLayout;

    public NqwPlayerUi(
            Context context,
            AttributeSet attrs
    ) {

        super(context, attrs);
        // Only this two-argument constructor exists, so no default style is ever passed.
        this.initViews(attrs, null);

    }

    /**
     * Formats milliseconds as minutes and seconds: 125000 gives floor(125000 / 60000) = 2 and
     * (125000 % 60000) / 1000 = 5, shown as "02 : 05"; minutes are not wrapped at 60.
     */
    private String formatTime(int position) {

        return String.format(
                Locale.getDefault(),
                "%1$02d : %2$02d", (int) Math.floor(position / 60000F),
                (position % 60000) / 1000
        );
    }

    @StringRes
    private int getStatusMessage(int statusCode) {

        // Codes other than -3 and -1, such as -2, fall through to the generic error text;
        // TextToSpeech.ERROR is -1, so a posted engine error shows the not-ready message.
        switch (statusCode) {
            // language not available
            case -3:
                return StringIds.ttsLanguageUnavailable;

            // speech engine not initialized
            case -1:
                return StringIds.ttsNotReady;

            default:
                return StringIds.ttsError;

        }
    }


    protected void initViews(AttributeSet attrs, @Nullable Integer defStyle) {

        TypedArray ta = null;
        // Without XML attributes no TypedArray is read, and both colours stay at the default.
        if (attrs != null) {
            int defStyleRes = 0;
            if (defStyle != null)
                defStyleRes = defStyle;
            ta = this.getContext().getTheme().obtainStyledAttributes(
                    attrs,
                    ChartStyleable.PLAYER_ATTRS,
                    defStyleRes,
                    0
            );
        }

        // The default colour comes from a colour resource and stands in for any attribute the XML
        // leaves out.
        int defaultColor = ContextCompat.getColor(this.getContext(), ChartAttr.playerDefaultColor);

        int primaryColor = defaultColor;
        if (ta != null)
            primaryColor = ta.getColor(ChartStyleable.PLAYER_PRIMARY_COLOR, defaultColor);

        int accentColor = defaultColor;
        if (ta != null)
            accentColor = ta.getColor(ChartStyleable.PLAYER_ACCENT_COLOR, defaultColor);

        LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // Inflating with this view as the root attaches the layout to it, so mainLayout is this
        // view itself.
        View mainLayout = inflater.inflate(LayoutIds.playerUi, this);
        this.statusLayout = mainLayout.findViewById(ViewIds.playerStatusGroup);
        this.progressLayout = mainLayout.findViewById(ViewIds.playerProgress);
        this.playButton = mainLayout.findViewById(ViewIds.playerPlay);
        ImageView nextTrackButton =
                mainLayout.findViewById(ViewIds.playerNext);
        ImageView previousTrackButton =
                mainLayout.findViewById(ViewIds.playerPrevious);

        this.positionText =
                mainLayout.findViewById(ViewIds.playerPosition);
        this.statusText =
                mainLayout.findViewById(ViewIds.playerStatus);

        this.seekBar =
                mainLayout.findViewById(ViewIds.playerSeek);

        this.playButton.setOnClickListener(this);
        nextTrackButton.setOnClickListener(this);
        previousTrackButton.setOnClickListener(this);

        // Each drawable is wrapped first so DrawableCompat can apply the tint to it.
        Drawable playIcon = DrawableCompat.wrap(this.playButton.getDrawable());
        DrawableCompat.setTint(
                playIcon, primaryColor);

        Drawable nextIcon = DrawableCompat.wrap(nextTrackButton.getDrawable());
        DrawableCompat.setTint(
                nextIcon, primaryColor);
        this.statusText.setTextColor(primaryColor);
        this.positionText.setTextColor(primaryColor);
        Drawable progress = this.seekBar.getProgressDrawable();
        DrawableCompat.setTint(progress, primaryColor);
        Drawable thumb = this.seekBar.getThumb();
        DrawableCompat.setTint(thumb, accentColor);
        this.seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                                                    @Override
                                                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {

                                                        // The position text follows every change, including
                                                        // setProgress calls from onPlayerEvent, but only
                                                        // changes made by the user reach onSeekRequested.
                                                        NqwPlayerUi.this.positionText.setText(NqwPlayerUi.this.formatTime(progress));
                                                        if (NqwPlayerUi.this.listener != null) {
                                                            if (fromUser)
                                                                NqwPlayerUi.this.listener.onSeekRequested(progress);

                                                        }
                                                    }

                                                    @Override
                                                    public void onStartTrackingTouch(SeekBar seekBar) {


                                                    }

                                                    @Override
                                                    public void onStopTrackingTouch(SeekBar seekBar) {

                                                    }
                                                }
        );
        // Recycled only after both colour reads.
        if (ta != null)
            ta.recycle();
    }

    public void onPlayerEvent(PlayerEvent event) {

        // PositionEvent extends PlayerStateEvent, so it must be tested first; otherwise the state
        // branch below would treat it as code 4. Likewise, UtteranceEvent is a StatusEvent and
        // lands in the status branch.
        if (event instanceof PlayerEvent.PositionEvent) {
            PlayerEvent.PositionEvent progressEvent = (PlayerEvent.PositionEvent) event;
            this.seekBar.setProgress(progressEvent.position);
            this.positionText.setText(this.formatTime(progressEvent.position));
            // The maximum and the enabled flag change only when the duration differs; a duration
            // of -1, which MediaPlayer reports when it has none, disables seeking.
            if (this.seekBar.getMax() != progressEvent.duration) {
                this.seekBar.setMax(progressEvent.duration);
                this.seekBar.setEnabled(progressEvent.duration != -1);
            }
            this.statusLayout.setVisibility(View.GONE);
            this.progressLayout.setVisibility(View.VISIBLE);

            return;
        }
        if (event instanceof PlayerEvent.StatusEvent) {
            switch (event.code) {
                case -3:
                case -2:
                case -1:
                    this.statusText.setText(this.getStatusMessage(event.code));
                    break;

                // utterance started
                case 1:
                    this.statusText.setText(
                            StringIds.ttsStarted);
                    break;

                // utterance done
                case 2:
                    this.statusText.setText(StringIds.ttsDone);
                    break;

                // Other codes, such as the 0 posted after a successful engine start, keep the
                // previous text but still bring the status row forward.
                default:
                    break;
            }
            this.statusLayout.setVisibility(View.VISIBLE);
            this.progressLayout.setVisibility(View.GONE);
            return;
        }
        if (event instanceof PlayerEvent.PlayerStateEvent) {
            switch (event.code) {

                // playing
                case 4:
                    this.playButton.setTag(
                            DrawableIds.playerPause);
                    this.playButton.setImageResource(
                            DrawableIds.playerPause);
                    this.playButton.setEnabled(true);
                    // Seeking is allowed only once a position event has set a positive maximum.
                    this.seekBar.setEnabled(this.seekBar.getMax() > 0);
                    break;

                // prepared, paused or done
                case 3:
                case 5:
                case 7:
                    this.playButton.setTag(
                            DrawableIds.playerPlay);
                    this.playButton.setImageResource(
                            DrawableIds.playerPlay);
                    this.playButton.setEnabled(true);
                    this.seekBar.setEnabled(this.seekBar.getMax() > 0);


                    // Done and prepared rewind the bar to 0, while paused keeps its position.
                    if (event.code == 7 || event.code == 3)
                        this.seekBar.setProgress(0);
                    break;

                // Stopped, preparing, error and any other code disable both controls and rewind
                // the bar.
                default:
                    this.playButton.setTag(
                            DrawableIds.playerPlay);
                    this.playButton.setImageResource(
                            DrawableIds.playerPlay);
                    this.playButton.setEnabled(false);
                    this.seekBar.setEnabled(false);
                    this.seekBar.setProgress(0);
                    break;

            }
            // Any state event brings the progress row back and hides a status message.
            this.progressLayout.setVisibility(View.VISIBLE);
            this.statusLayout.setVisibility(GONE);
        }
    }

    @Override
    protected void dispatchRestoreInstanceState(SparseArray<Parcelable> container) {

        // With the SelfOnly dispatch calls here and below, only this view's own state is saved and
        // restored; the inflated children keep none of theirs across recreation.
        this.dispatchThawSelfOnly(container);
    }

    @Override
    protected void dispatchSaveInstanceState(SparseArray<Parcelable> container) {

        this.dispatchFreezeSelfOnly(container);
    }

    @Override
    public void onClick(
            @NonNull
                    View v
    ) {

        // Nothing is forwarded while no listener is set.
        if (this.listener != null) {
            int id = v.getId();

            if (id == ViewIds.playerPrevious) {

                this.listener.onPrevious();
            } else if (id == ViewIds.playerNext) {

                this.listener.onNext();
            } else if (id == ViewIds.playerPlay) {
                // The tag is the pause or play icon id set by the last state event, so a tap does
                // what the shown icon offers.
                int tag = (Integer) v.getTag();
                if (tag == DrawableIds.playerPlay)
                    this.listener.onPlayRequested();
                else if (tag == DrawableIds.playerPause)
                    this.listener.onPauseRequested();
            }
        }
    }

    /**
     * Holds a single listener; a later call replaces it, and null stops forwarding.
     */
    public void setNqwPlayerUiListener(NqwPlayerUi.Listener listener) {

        this.listener = listener;
    }

    public interface Listener {

        /**
         * Receives the seek bar position in the same milliseconds that position events carry.
         */
        void onSeekRequested(int position);

        // UI events from play button
        void onPlayRequested();

        void onPauseRequested();

        void onPrevious();

        void onNext();
    }
}
