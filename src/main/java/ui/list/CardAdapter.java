/*
 * Binds Place items to list rows. For each row, getView inflates the layout only when no recycled
 * view is offered and caches its child views in a ViewHolder kept as the view's tag. It then fills
 * the row with the marker icon, the label, the count of routes containing the place, the formatted
 * distance and a 1-based rank, and sets the fixed row background.
 */
package ui.list;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;

import com.quanovio.coded4walking.C4wApp;

import java.util.List;

import app.place.Place;
import app.resources.Formatter;
import app.resources.StringIds;
import app.resources.ViewIds;

public class CardAdapter extends ArrayAdapter {

      private final int layoutResId;
      private final int backgroundResId;

      public CardAdapter(Context context, int layoutResourceId, int backgroundResId, List objects) {
        super(context, layoutResourceId, objects);
        this.layoutResId = layoutResourceId;
        this.backgroundResId = backgroundResId;
      }

      @Override
      public View getView(int position, View convertView, ViewGroup parent) {

        ViewHolder holder = null;
        if (convertView == null) {
          LayoutInflater inflater = ((LayoutInflater) getContext()
                  .getSystemService(Context.LAYOUT_INFLATER_SERVICE));
          // The parent is passed only so the row gets its layout parameters; attachToRoot is false
          // because the list view adds the row itself.
          convertView = inflater.inflate(layoutResId, parent, false);
          holder = new ViewHolder();
          holder.titleView = convertView.findViewById(ViewIds.title);
          holder.subtitleView = convertView.findViewById(ViewIds.subtitle);
          holder.distanceView = convertView.findViewById(ViewIds.distance);
          holder.iconView = convertView.findViewById(ViewIds.icon);
          holder.rankView = convertView.findViewById(ViewIds.rank);
          holder.rowLayout = convertView.findViewById(ViewIds.row);
          convertView.setTag(holder);
        } else {
          // A recycled row already carries the holder set when it was first inflated, so the
          // findViewById lookups run once per row view.
          holder = (ViewHolder) convertView.getTag();
        }

        // Every item is cast to Place, so a list holding any other type fails here.
        Place item = (Place) this.getItem(position);
        int markerResId = item.getMarkerResId();
        holder.iconView.setImageResource(markerResId);
        holder.titleView.setText(item.getLabel());
        String routesContaining = getContext().getString(StringIds.routes_containing,
                C4wApp.getRoutesContaining(item).size()
        );
        holder.subtitleView.setText(routesContaining);
        Double distance = item.getDistance();
        holder.bindDistance(getContext(), distance);
        // Positions start at 0, so the first row shows rank 1.
        holder.rankView.setText(Integer.toString(position + 1));
        holder.rowLayout.setBackgroundResource(this.backgroundResId);

        return convertView;
      }

      public static class ViewHolder {

        private ImageView iconView;
        private TextView titleView;
        private TextView subtitleView;
        private TextView distanceView;

        public TextView rankView;

        public ConstraintLayout rowLayout;

        public void bindDistance(Context context, Double distance) {
          // Layouts without a distance view are allowed; the distance is then skipped.
          if (distanceView != null) {
            distanceView.setText(
                    Formatter.format(context, StringIds.distance_format, distance)
            );
          }
        }

      }

}
