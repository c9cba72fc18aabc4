/*
 * Maps the player's play and pause icons and the gallery's empty and placeholder drawables to
 * static int ids.
 */
package res;

import com.quanovio.coded4walking.R;

/**
 * Exposes the drawables that the code reads through static fields.
 */
public abstract class DrawableIds {
    public static final int playerPause = R.drawable.ic_player_pause;
    public static final int playerPlay = R.drawable.ic_player_play;
    public static final int gallery_empty = R.drawable.gallery_empty;
    public static final int gallery_placeholder = R.drawable.gallery_placeholder;
}
