/*
 * Maps the view ids of the player controls, the intro child layout, the gallery and text pages,
 * and the page navigation buttons to static int ids. Callers pass these ids to findViewById. Each
 * id only resolves inside the layout that declares it.
 */
package res;

import com.quanovio.coded4walking.R;

/**
 * Exposes the view ids and view-tag keys that the code reads through static fields.
 */
public abstract class ViewIds {
    public static final int playerPlay = R.id.player_play;
    public static final int playerPrevious = R.id.player_previous;
    public static final int childAction = R.id.child_action;
    public static final int childMessage = R.id.child_message;
    public static final int childRoot = R.id.child_root;
    public static final int childSpacer = R.id.child_spacer;
    public static final int childTitle = R.id.child_title;
    public static final int playerNext = R.id.player_next;
    public static final int playerSeek = R.id.player_seek;
    public static final int exit_button = R.id.exit_button;
    public static final int playerProgress = R.id.player_progress;
    public static final int playerPosition = R.id.player_position;
    public static final int gallery_description = R.id.gallery_description;
    public static final int gallery_image = R.id.gallery_image;
    public static final int playerStatusGroup = R.id.player_status_group;
    public static final int playerStatus = R.id.player_status;
    public static final int next_button = R.id.next_button;
    public static final int optionalGroup = R.id.optional_group;
    /**
     * pageCounter and page_counter hold the same id, R.id.page_counter, so either name finds the
     * same view.
     */
    public static final int pageCounter = R.id.page_counter;
    public static final int page_counter = R.id.page_counter;
    public static final int previous_button = R.id.previous_button;
    public static final int screenContainer = R.id.screen_container;
    public static final int text_content = R.id.text_content;
}
