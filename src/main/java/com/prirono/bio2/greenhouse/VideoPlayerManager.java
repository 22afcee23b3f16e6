package com.prirono.bio2.greenhouse;

import android.net.Uri;
import android.view.View;
import android.widget.VideoView;

import com.google.android.youtube.player.YouTubePlayer;
import com.google.android.youtube.player.YouTubePlayerFragment;
import com.google.android.youtube.player.YouTubePlayerView;

/**
 * Plays video items: type 2 is a video URL in the VideoView, type 3 a YouTube id in the YouTube
 * player (a view or a fragment). Posts 31 once the YouTube player is ready.
 */
class VideoPlayerManager extends BasePlayerManager {

    YouTubePlayerView m_y_view = null;
    YouTubePlayerFragment m_y_Fragment = null;
    VideoView m_video_view = null;
    YouTubePlayer m_y_player = null;

    public VideoPlayerManager(int play_msg) {
        TYPE = "VIDEO";
        init(play_msg);
    }

    @Override
    public int initPlayer() {
        m_video_view.setOnPreparedListener(mp -> {
            m_video_view.start();
            postEvent2UI(21, 0, "Now play video " + m_next_media_pos);
            setStopPlayTimer();
        });
        m_video_view.setOnCompletionListener(mp -> sendPlayNextMsg());
        m_video_view.setOnErrorListener((mp, what, extra) -> {
            onPlayError();
            return true;
        });
        YouTubePlayer.OnInitializedListener listener = (provider, player, restored) -> {
            m_y_player = player;
            postEvent2UI(31, 0, null);
        };
        if (m_y_view != null)
            m_y_view.initialize("", listener);
        else if (m_y_Fragment != null)
            m_y_Fragment.initialize("", listener);
        return 0;
    }

    @Override
    public void play() {
        stop();
        if (cur_play_item.media_type == 3) {
            if (m_y_player == null) {
                onPlayError();
                return;
            }
            m_y_player.loadVideo(cur_play_item.play_url);
            postEvent2UI(21, 0, "Now play YouTube " + m_next_media_pos);
            setStopPlayTimer();
            return;
        }
        m_video_view.setVideoURI(Uri.parse(cur_play_item.play_url));
    }

    @Override
    protected void stop() {
        if (m_mediaStopTime != null)
            m_mediaStopTime.cancel();
        m_video_view.stopPlayback();
    }

    private View youTubeView() {
        if (m_y_view != null) return m_y_view;
        return m_y_Fragment == null ? null : m_y_Fragment.getView();
    }

    @Override
    protected void showPlayView() {
        boolean youTube = cur_play_item != null && cur_play_item.media_type == 3;
        m_video_view.setVisibility(youTube ? View.GONE : View.VISIBLE);
        View y = youTubeView();
        if (y != null) y.setVisibility(youTube ? View.VISIBLE : View.GONE);
    }

    @Override
    protected void hidePlayView() {
        stop();
        m_video_view.setVisibility(View.GONE);
        View y = youTubeView();
        if (y != null) y.setVisibility(View.GONE);
    }

    @Override
    public int releasePlayer() {
        stop();
        if (m_y_player != null) {
            m_y_player.release();
            m_y_player = null;
        }
        return 0;
    }
}
