/*
 * Inflates the menu screen and wires its close icon to ask the attached activity, through
 * C4wApp.DataListener, to show another screen.
 */
package app.fragments;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import app.resources.Layouts;
import app.resources.ViewIds;
import app.viewer.EmptyFragment;

import com.quanovio.coded4walking.C4wApp;

public class MenuFragment extends EmptyFragment {
    private C4wApp.DataListener host;

    @Override public void onAttach(Context context) {
        super.onAttach(context);
        // The cast requires the activity to implement C4wApp.DataListener; host is kept only
        // between onAttach and onDetach.
        host = (C4wApp.DataListener) context;
    }

    @Override public View onCreateView(LayoutInflater inflater, ViewGroup parent, Bundle savedInstanceState) {
        View view = inflater.inflate(Layouts.fragment_menu, parent, false);
        ImageView close = view.findViewById(ViewIds.menu_close);
        close.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View view) {
                // Reads host at click time, so it uses the listener of the activity the fragment
                // is attached to at that moment.
                host.onShowScreen("c4wTag.m1");
            }
        });
        return view;
    }

    @Override public void onDetach() {
        super.onDetach();
        host = null;
    }
}
