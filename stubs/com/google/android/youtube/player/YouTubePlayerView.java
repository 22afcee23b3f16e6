// Stand-in for the YouTube Android player API's YouTubePlayerView (com.google.android.youtube.player):
// a plain view that shows the id of the video it is given; it plays nothing.
package com.google.android.youtube.player;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.TextView;

public class YouTubePlayerView extends TextView implements YouTubePlayer.Provider {
    public YouTubePlayerView(Context context) {
        this(context, null);
    }

    public YouTubePlayerView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setGravity(Gravity.CENTER);
    }

    /** Hands the listener a player that shows its video ids on this view. */
    @Override
    public void initialize(String developerKey, YouTubePlayer.OnInitializedListener listener) {
        listener.onInitializationSuccess(this, new Player(this), false);
    }

    static final class Player implements YouTubePlayer {
        private TextView view;

        Player(TextView view) {
            this.view = view;
        }

        @Override
        public void cueVideo(String videoId) {
            if (view != null) view.setText("YouTube: " + videoId);
        }

        @Override
        public void loadVideo(String videoId) {
            cueVideo(videoId);
        }

        @Override
        public void release() {
            if (view != null) view.setText("");
            view = null;
        }
    }
}
