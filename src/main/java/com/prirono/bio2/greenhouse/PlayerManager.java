/*
 * Coordinates the audio, video and picture players, which share one host activity and message
 * handler stored as statics on BasePlayerManager. Media items are routed by type into the matching
 * player's list, and handler messages 2, 3 and 4 are dispatched to the audio, video and picture
 * players' play-next. onUpdatePlayerState decides from the video and picture states which view is
 * shown. Every method dereferences the managers, so initPlayer must run first;
 * initPlayer4Kinesiology creates only the video player.
 */
package com.prirono.bio2.greenhouse;

import android.app.Activity;
import android.graphics.Bitmap;
import android.os.Handler;
import android.util.Log;
import android.widget.ImageView;
import android.widget.VideoView;

import com.prirono.bio2.R;
import com.google.android.youtube.player.YouTubePlayerFragment;
import com.google.android.youtube.player.YouTubePlayerView;

public class PlayerManager {

    AudioPlayerManager audioMgr = null;
    VideoPlayerManager videoMgr = null;
    PicturePlayerManager picMgr = null;
    /**
     * Set by pausePlay and cleared by resumePlay; no method in this class reads it.
     */
    public boolean m_pausePlay = false;

    Activity m_hostView = null;
    Handler  m_msgHandler = null;

    /**
     * Requires initPlayer to have created all three managers; the video volume is restored after
     * all players are released.
     */
    public void destroyPlayer(){
        audioMgr.releasePlayer();
        videoMgr.releasePlayer();
        picMgr.releasePlayer();

        videoMgr.restoreVolume();

    }

    public void pausePlay(){
        m_pausePlay = true;
    }
    /**
     * Each position is stepped back by one so that the next play-next replays the item that was
     * current when playback paused, e.g. 3 becomes 2; a position of 0 stays. Only the audio
     * play-next is sent from here.
     */
    public void resumePlay(){
        m_pausePlay = false;

        //do restore play here
        if (picMgr.m_next_media_pos > 0)
            picMgr.m_next_media_pos--;
        if (videoMgr.m_next_media_pos > 0)
            videoMgr.m_next_media_pos--;
        if (audioMgr.m_next_media_pos > 0)
            audioMgr.m_next_media_pos--;
        audioMgr.sendPlayNextMsg();
        BasePlayerManager.postEvent2UI(26,0,null);
    }

    // Play states: 0, 1, 2; message 4 is the picture play-next message
    public void onUpdatePlayerState()
    {
        int pic_state = picMgr.getPlayState();
        int video_state = videoMgr.getPlayState();

        // Video state 2 always wins: the picture is hidden, and stopped too if it was in state 2.
        // With video in state 0 or 1 and the picture in state 2, the video is hidden and the
        // picture is re-queued. Its pending message 4 is removed first so that only one play-next
        // is queued. Video 0 with picture 0 hides both, video 1 with picture 1 shows only the
        // video, and video 1 with picture 0 changes nothing.
        switch (video_state)
        {
            case 0:
                switch (pic_state)
                {
                    case 0:
                        picMgr.hidePlayView();
                        videoMgr.hidePlayView();
                        break;
                    case 1:
                        videoMgr.hidePlayView();
                        break;
                    case 2:
                        videoMgr.hidePlayView();
                        if (picMgr.m_next_media_pos > 0)
                            picMgr.m_next_media_pos--;
                        m_msgHandler.removeMessages(4);
                        picMgr.sendPlayNextMsg();
                        break;
                }
                break;

            case 1:
                switch (pic_state)
                {
                    case 1:
                        picMgr.hidePlayView();
                        videoMgr.showPlayView();
                        break;
                    case 2:
                        videoMgr.hidePlayView();
                        if (picMgr.m_next_media_pos > 0)
                            picMgr.m_next_media_pos--;
                        m_msgHandler.removeMessages(4);
                        picMgr.sendPlayNextMsg();
                        break;
                }
                break;

            case 2:
                switch (pic_state)
                {
                    case 0:
                        picMgr.hidePlayView();
                        break;
                    case 1:
                        picMgr.hidePlayView();
                        break;
                    case 2:
                        picMgr.stop();
                        picMgr.hidePlayView();
                        break;
                }
                break;

        }
    }

    public void onPlayMessage(int msg){

        switch (msg){
            case 2:
                audioMgr.onPlayNext();
                break;
            case 3:
                videoMgr.onPlayNext();
                break;
            case 4:
                // The picture play-next is suppressed while video is in state 2, the same rule
                // onUpdatePlayerState applies.
                if (videoMgr.getPlayState() != 2)
                    picMgr.onPlayNext();
                break;
            default:
                Log.e("GreenHouse", "Unkonw media type");
        }
    }

    /**
     * Audio returns before the view state is updated; types other than 1, 2 and 4 only update the
     * view state.
     */
    public void onStartPlayNewList(int media_type) {

        switch (media_type) {
            case 1:
                audioMgr.sendPlayNextMsg();
                BasePlayerManager.postEvent2UI(26,0,null);
                return;
            case 2:
                videoMgr.sendPlayNextMsg();
                break;
            case 4:
                if (videoMgr.getPlayState() != 2)
                    picMgr.sendPlayNextMsg();
                break;
        }
        onUpdatePlayerState();
    }

    // Media types: 1 audio, 2 and 3 video, 4 picture
    public void addMediaItem(Media_item mediaItem,int sign_media_type){

       if (mediaItem == null)
            return;
        // Only items of the signed type are accepted, but video types 2 and 3 are always accepted.
        // For example, with sign type 4, picture and video items go in and audio items are
        // dropped.
        if ((mediaItem.media_type != sign_media_type) && (mediaItem.media_type != 2)&&(mediaItem.media_type != 3))
            return;

        switch (mediaItem.media_type){
            case 1:
                audioMgr.push_media_item(mediaItem);
                break;
            case 3:
                videoMgr.push_media_item(mediaItem);
                break;
            case 2:
                videoMgr.push_media_item(mediaItem);
                break;
            case 4:
                picMgr.push_media_item(mediaItem);
                break;
            default:
                Log.e("GreenHouse", "Unkonw media type");
        }
    }
    /**
     * The pending play-next message for that type is removed so that a cleared list does not
     * receive a stale play-next. Audio returns without updating the view state, and unknown types
     * only update it.
     */
    public void onClearMediaList(int media_type){

        switch (media_type){
            case 1:
                BasePlayerManager.postEvent2UI(21,0,"Clear Audio List");
                audioMgr.clear_media_list();
                m_msgHandler.removeMessages(2);
                return;
            case 2:
                BasePlayerManager.postEvent2UI(21,0,"Clear Video List");
                videoMgr.clear_media_list();
                m_msgHandler.removeMessages(3);
                break;
            case 4:
                BasePlayerManager.postEvent2UI(21,0,"Clear Pic List");
                picMgr.clear_media_list();
                m_msgHandler.removeMessages(4);
                break;
        }
        onUpdatePlayerState();
    }

    public void initPlayer(Activity act,Handler handler) {
        m_hostView = act;
        m_msgHandler = handler;
        BasePlayerManager.m_hostView = act;
        BasePlayerManager.m_msgHandler = m_msgHandler;

        // The constructor arguments 2, 3 and 4 are the message numbers that onPlayMessage
        // dispatches to each player.
        audioMgr = new AudioPlayerManager(2);
        videoMgr = new VideoPlayerManager(3);
        picMgr = new PicturePlayerManager(4);

        videoMgr.m_y_view = (YouTubePlayerView)m_hostView.findViewById(R.id.youtube_player);
        videoMgr.m_video_view=(VideoView)m_hostView.findViewById(R.id.video_view);
        // A null media controller means the video view shows no playback controls.
        videoMgr.m_video_view.setMediaController(null);

        picMgr.m_img_view=(ImageView)m_hostView.findViewById(R.id.img_view);

        audioMgr.initPlayer();
        videoMgr.initPlayer();
        picMgr.initPlayer();
    }

    public void setImg(Bitmap bitmap)
    {
        picMgr.setImg(bitmap);
    }

    /**
     * Plays YouTube through a fragment instead of the view and starts hidden. The audio and
     * picture managers are left as they were, which is null if initPlayer never ran, so methods
     * that touch them cannot be used after this call alone.
     */
    public void initPlayer4Kinesiology(Activity act,Handler msgHandler){

        m_hostView = act;
        m_msgHandler = msgHandler;
        BasePlayerManager.m_hostView = act;
        BasePlayerManager.m_msgHandler = m_msgHandler;

        videoMgr = new VideoPlayerManager(3);

        videoMgr.m_y_view = null;
        videoMgr.m_y_Fragment = (YouTubePlayerFragment) m_hostView.getFragmentManager()
                .findFragmentById(R.id.youtube_player4kines);
        videoMgr.m_video_view=(VideoView)m_hostView.findViewById(R.id.video_view4kines);
        videoMgr.m_video_view.setMediaController(null);
        videoMgr.initPlayer();
        videoMgr.hidePlayView();

    }

    public void hidePlayer4Kinesiology(){
        videoMgr.hidePlayView();
    }

}
