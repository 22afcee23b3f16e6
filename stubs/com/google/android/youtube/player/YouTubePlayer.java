// Stand-in for the YouTube Android player API's YouTubePlayer (com.google.android.youtube.player): a
// player handle whose cue/load shows the video id on its view; it plays nothing.
package com.google.android.youtube.player;

public interface YouTubePlayer {
    /** What a player is obtained from: YouTubePlayerView or YouTubePlayerFragment. */
    interface Provider {
        void initialize(String developerKey, OnInitializedListener listener);
    }

    interface OnInitializedListener {
        void onInitializationSuccess(Provider provider, YouTubePlayer player, boolean wasRestored);
    }

    void cueVideo(String videoId);

    void loadVideo(String videoId);

    void release();
}
