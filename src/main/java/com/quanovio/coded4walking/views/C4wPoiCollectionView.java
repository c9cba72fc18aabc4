/*
 * Shows one route or point-of-interest collection as a list row. bind stores the ContentProvider
 * as the view tag, sets the name and fills the difficulty badge and amenity icons for a Track, or
 * a point count otherwise. updateDistance reads that tag back, so it can be called again later to
 * refresh only the distance text. The message line is hidden on each bind and shown only through
 * showMessage.
 */
package com.quanovio.coded4walking.views;

import android.content.Context;
import android.util.AttributeSet;
import android.util.SparseArray;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;

import java.util.ArrayList;
import java.util.Locale;

import app.resources.ActionIds;
import app.resources.Formatter;
import app.resources.Layouts;
import app.resources.StringIds;
import app.resources.ViewIds;

import app.route.Amenity;
import app.content.ContentProvider;
import app.content.Track;

public class C4wPoiCollectionView extends ConstraintLayout {

    private TextView nameView;
    private TextView difficultyView;
    private TextView distanceView;
    private LinearLayout iconContainer;
    private TextView messageView;
    /**
     * 12 dp converted once to pixels and used as the right margin after each amenity icon.
     */
    private int iconSpacing;

    public C4wPoiCollectionView(Context context) {
        super(context);
        initViews();
    }

    private void initViews() {
        View view = ((LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(Layouts.poiCollectionItem, this);
        nameView = view.findViewById(ViewIds.poiName);
        difficultyView = view.findViewById(ViewIds.poiDifficulty);
        distanceView = view.findViewById(ViewIds.poiDistance);
        iconContainer = view.findViewById(ViewIds.poiIcons);
        messageView = view.findViewById(ViewIds.poiMessage);
        iconSpacing = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 12f, getContext().getResources().getDisplayMetrics());
    }

    public void hideMessage() {
        messageView.setText(null);
        messageView.setVisibility(GONE);
    }

    public void showMessage(String message) {
        messageView.setText(message);
        messageView.setVisibility(VISIBLE);
    }

    public void bind(ContentProvider track) {
        // Clears icons from an earlier bind so they don't build up when the row is bound again.
        iconContainer.removeAllViews();
        Context context = getContext();
        // updateDistance reads this tag back, so it must be set before that call.
        setTag(track);
        nameView.setText(track != null ? track.getLabel() : null);
		if (track instanceof Track) {
			Track route = (Track) track;
			// Every difficulty listed gets a background; EVERYONE shares the easy background.
			switch (route.getDifficulty()) {
				case EVERYONE:
				case EASY:
					difficultyView.setBackgroundResource(ActionIds.difficultyEasyBackground);
					break;
				case MODERATE:
					difficultyView.setBackgroundResource(ActionIds.difficultyModerateBackground);
					break;
				case HARD:
					difficultyView.setBackgroundResource(ActionIds.difficultyHardBackground);
					break;
			}

            // Length is passed in metres: for example, 2.5 km × 1000 = 2500.
            difficultyView.setText(Formatter.format(context, null, route.getLengthKm() * 1000));
			ArrayList<Amenity> icons = route.getAmenities();
			// Icons always appear in this fixed order, whatever the order of the track's amenity
			// list, and amenities outside these four are not shown.
			Amenity[] iconType = new Amenity[]{ Amenity.WALK, Amenity.BIKE, Amenity.ACCESSIBLE, Amenity.PETS };
			// A single params instance is shared by all icons, so each gets the same right margin.
			LinearLayout.LayoutParams iconParams = new LinearLayout.LayoutParams(
					ViewGroup.LayoutParams.WRAP_CONTENT,
					ViewGroup.LayoutParams.WRAP_CONTENT
			);
			iconParams.setMargins(0, 0, iconSpacing, 0);
			for (int i = 0; i < 4; i++) {
				Amenity icon = iconType[i];
				if (icons.contains(icon)) {
					ImageView imageView = new ImageView(context);
					imageView.setImageResource(icon.getIconRes());
					imageView.setLayoutParams(iconParams);
					iconContainer.addView(imageView);
				}
			}
		} else if (track != null) {
			difficultyView.setBackgroundResource(ActionIds.poiBackground);
			// For a non-Track provider the badge shows the number of its points, for example "Poi:
			// 7".
			difficultyView.setText(String.format(Locale.getDefault(), "Poi: %d", track.getPoints().size()));
		} else {
			// A null provider shows "!" and keeps whatever background the badge already had.
			difficultyView.setText("!");
		}
        updateDistance();
        messageView.setVisibility(GONE);
    }

    public void updateDistance() {
        ContentProvider tag = (ContentProvider) getTag();
        // A null tag passes a null distance to the formatter.
        distanceView.setText(Formatter.format(getContext(), Integer.valueOf(StringIds.textDistance), tag != null ? tag.getDistance() : null));
    }

    @Override
    protected void dispatchSaveInstanceState(SparseArray container) {
        dispatchFreezeSelfOnly(container);
    }

    @Override
    protected void dispatchRestoreInstanceState(SparseArray container) {
        dispatchThawSelfOnly(container);
    }

    public C4wPoiCollectionView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initViews();
    }
}
