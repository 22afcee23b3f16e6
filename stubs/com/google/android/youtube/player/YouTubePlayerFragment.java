// Stand-in for the YouTube Android player API's YouTubePlayerFragment (com.google.android.youtube.player):
// a fragment whose view shows the id of the video it is given; it plays nothing.
package com.google.android.youtube.player;

import android.app.Fragment;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

public class YouTubePlayerFragment extends Fragment implements YouTubePlayer.Provider {
    private TextView view;
    private YouTubePlayer.OnInitializedListener pending;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        view = new TextView(inflater.getContext());
        view.setGravity(Gravity.CENTER);
        if (pending != null) {
            YouTubePlayer.OnInitializedListener l = pending;
            pending = null;
            initialize(null, l);
        }
        return view;
    }

    /** Hands the listener a player that shows its video ids on this fragment's view, once the view exists. */
    @Override
    public void initialize(String developerKey, YouTubePlayer.OnInitializedListener listener) {
        if (view == null) {
            pending = listener;
            return;
        }
        listener.onInitializationSuccess(this, new YouTubePlayerView.Player(view), false);
    }
}
