/*
 * Builds one of two option dialogs, chosen by an action code that the matching factory puts in the
 * arguments: 1 for export, 2 for elevation data on a route. Each dialog's OK button packs the
 * choice into a Bundle and hands it to the attached PopupListener through onDialogResult before
 * dismissing. Cancel only dismisses. Because the choice of dialog lives in the arguments,
 * onCreateDialog can rebuild the same dialog whenever the fragment creates it again.
 */
package app.fragments;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

import common.PopupException;
import base.PopupListener;
import app.resources.Layouts;
import app.resources.StringIds;
import app.resources.ViewIds;
import app.content.ContentProvider;
import app.content.EditableContentProvider;

import com.quanovio.coded4walking.C4wApp;

public class OptionDialogFragment extends DialogFragment {
    private PopupListener listener;

    /** returns a new instance of the export dialog. */
    public static OptionDialogFragment newExportInstance() {
        OptionDialogFragment d = new OptionDialogFragment();
        Bundle extras = new Bundle();
        // Action code 1 selects createExportDialog in onCreateDialog.
        extras.putInt("com.quanovio.c4w.c4wDialog.KEY_ACTION", 1);
        d.setArguments(extras);
        return d;
    }

    /** returns a new instance of "elevation data" dialog. */
    public static OptionDialogFragment newElevationInstance(EditableContentProvider route) {
        // Only the route key is stored, so onCreateDialog looks the route up again when it builds the dialog.
        OptionDialogFragment d = new OptionDialogFragment();
        Bundle extras = new Bundle();
        extras.putInt("com.quanovio.c4w.c4wDialog.KEY_ACTION", 2);
        extras.putString("com.quanovio.c4w.c4wDialog.KEY_DATA", route.getKey());
        d.setArguments(extras);
        return d;
    }

    @Override public void onAttach(Context context) {
        super.onAttach(context);
        // Throws ClassCastException unless the activity implements PopupListener, which receives
        // the results of both dialogs.
        listener = (PopupListener) context;
    }

    @Override public void onDetach() {
        super.onDetach();
        listener = null;
    }

    @Override public Dialog onCreateDialog(Bundle savedInstanceState) {
        Bundle extras = getArguments();
        // getInt returns 0 when the key is missing, which lands in default and throws
        // PopupException.
        int action = extras.getInt("com.quanovio.c4w.c4wDialog.KEY_ACTION");
        switch (action) {
            case 1: return createExportDialog();
            case 2:
                String key = extras.getString("com.quanovio.c4w.c4wDialog.KEY_DATA");
                // The route is looked up by key each time. A result that is not an
                // EditableContentProvider, null included, falls through to the PopupException.
                ContentProvider route = C4wApp.getRoute(key);
                if (route instanceof EditableContentProvider) {
                    return createElevationDialog((EditableContentProvider) route);
                }
                // falls through
            default: throw new PopupException();
        }
    }

    private Dialog createExportDialog() {
        LayoutInflater inflater = requireActivity().getLayoutInflater();
        // With a null root, the layout's own root layout params are ignored, and the dialog
        // decides how the view is placed.
        View layout = inflater.inflate(Layouts.dialog_export, null);
        RadioGroup radioGroup = layout.findViewById(ViewIds.export_options);

        AlertDialog.Builder builder = new AlertDialog.Builder(requireContext())
                .setView(layout)
                .setPositiveButton(StringIds.dialog_ok, new DialogInterface.OnClickListener() {
                    @Override public void onClick(DialogInterface dialog, int id) {
                        Bundle extra = new Bundle();
                        // Sends the checked button's view id as it is; RadioGroup reports -1 when
                        // nothing is checked.
                        extra.putInt("com.quanovio.c4w.main.C4W_BUNDLE_EXTRA_1", radioGroup.getCheckedRadioButtonId());
                        listener.onDialogResult(1, "c4w.512",
                                extra, false);
                        dismiss();
                    }
                })
                .setNegativeButton(StringIds.dialog_cancel, new DialogInterface.OnClickListener() {
                    @Override public void onClick(DialogInterface dialog, int which) {
                        dismiss();
                    }
                });

        return builder.create();
    }

    private Dialog createElevationDialog(final EditableContentProvider route) {
        LayoutInflater inflater = requireActivity().getLayoutInflater();
        View layout = inflater.inflate(Layouts.dialog_elevation, null);
        final RadioGroup radioGroup = layout.findViewById(ViewIds.elevation_options);
        Context context = requireContext();
        RadioButton p30 = layout.findViewById(ViewIds.elevation_srtm30);
        // Html.fromHtml turns the markup in the string resource into styled text for the label.
        p30.setText(Html.fromHtml(context.getString(StringIds.elevation_srtm30)));
        // Each button's tag is the string reported on OK, so changing a tag changes the value the
        // listener receives.
        p30.setTag("srtm30m");
        // The first option is preselected, so the OK handler finds a checked button even if the
        // user makes no choice.
        p30.setChecked(true);
        RadioButton p90 = layout.findViewById(ViewIds.elevation_srtm90);
        p90.setText(Html.fromHtml(context.getString(StringIds.elevation_srtm90)));
        p90.setTag("srtm90m");
        RadioButton eudem = layout.findViewById(ViewIds.elevation_eudem);
        eudem.setText(Html.fromHtml(context.getString(StringIds.elevation_eudem)));
        eudem.setTag("eudem25m");

        AlertDialog.Builder builder = new AlertDialog.Builder(requireContext())
                .setView(layout)
                .setPositiveButton(StringIds.dialog_ok, new DialogInterface.OnClickListener() {
                    @Override public void onClick(DialogInterface dialog, int id) {
                        Bundle extra = new Bundle();
                        extra.putString("com.quanovio.c4w.main.C4W_BUNDLE_EXTRA_1", route.getKey());
                        // Looks up the checked button to read its tag, instead of sending the view
                        // id as the export dialog does.
                        RadioButton button = radioGroup.findViewById(radioGroup.getCheckedRadioButtonId());
                        extra.putString("com.quanovio.c4w.main.C4W_BUNDLE_EXTRA_2", (String) button.getTag());
                        // Both the route key and the chosen tag travel in the bundle, so the
                        // listener does not need the route object.
                        listener.onDialogResult(1, "c4w.514", extra, false);
                        dismiss();
                    }
                })
                .setNegativeButton(StringIds.dialog_cancel, new DialogInterface.OnClickListener() {
                    @Override public void onClick(DialogInterface dialog, int which) {
                        dismiss();
                    }
                });

        return builder.create();
    }
}
