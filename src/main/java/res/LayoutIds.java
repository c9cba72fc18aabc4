/*
 * Maps the player UI, gallery, text fragment and intro layouts to static int ids, for use in
 * inflation.
 */
package res;

import com.quanovio.coded4walking.R;

/**
 * Exposes the layouts that the code reads through static fields.
 */
public abstract class LayoutIds {
    public static final int playerUi = R.layout.player_ui;
    public static final int fragment_gallery = R.layout.fragment_gallery;
    public static final int fragment_text = R.layout.fragment_text;
    public static final int introChild = R.layout.intro_child;
    public static final int introFlow = R.layout.intro_flow;
}
