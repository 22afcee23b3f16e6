/*
 * Shared playback logic for the greenhouse media players: a play list walked by position, a timer
 * that ends an item after play_length seconds, error reporting, and control of the system music
 * volume. Players do not advance themselves; each end of an item posts PLAY_MSG to the static
 * handler. onPlayNext then stops the current item, picks the next one unless the current item
 * repeats, sets the volume and calls the subclass's play. The static host activity and handler are
 * shared by all instances and must be set before any event is posted or reported.
 */
package com.prirono.bio2.greenhouse;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import com.prirono.bio2.activities.GreenHouseActivity;
import com.prirono.bio2.model.SessionEventType;

import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

abstract class BasePlayerManager {

	protected int PLAY_MSG = 0;
	final static String TAG="PlayerManager";
	protected int m_sysMaxVol = -1;
	protected int m_sysVol = -1; 
	protected String TYPE = "Unkonw";
	protected Timer	m_mediaStopTime = null;

	static Activity m_hostView = null;	
	/**
	 * Static, so the last level requested by one player acts as a floor for the other in
	 * adjustVolume.
	 */
	static int			m_iVideoVol = 0;	
	static int			m_iAudioVol = 0;
	static Handler m_msgHandler;
	
	/**
	 * Marks the item as failed and non-repeating, so onPlayNext moves past it instead of replaying
	 * it and getPlayState no longer counts it.
	 */
	protected void onPlayError() {
		postEvent2UI(21,0, "Play " + TYPE + " failed");
		if( !GreenHouseActivity.m_netError )
			reportEvent(SessionEventType.GH_EVT_FAILED_TO_PLAY_MEDIA, "Play Error");
		if( cur_play_item != null )
		{
			cur_play_item.repeat = false;
			cur_play_item.error = true;
		}
		sendPlayNextMsg();
	}
	
	//初始化,创建player，监听播放事件
	public abstract int initPlayer();
	//播放链接或文件
	public abstract void play();
	//停止播放
	protected abstract void stop();
	
	protected abstract void hidePlayView();
	protected abstract void showPlayView();
	public abstract int releasePlayer();
	
	Media_item cur_play_item = null;
	
	public static void postEvent2UI(int msg_type, int arg, Object data)
	{
		Message m = new Message();
		m.what	= msg_type;
		m.arg1 	= arg;
		m.obj	= data;
		// Throws a NullPointerException if m_msgHandler has not been set yet.
		m_msgHandler.sendMessage(m);
	}
	
	public void reportEvent(SessionEventType eventType, String comment)
	{
		Intent i = new Intent();
		i.setAction("biosignal.GH.APP.EVT"); 
		
		i.putExtra("eventType", eventType.getValue());
		i.putExtra("comment", comment);
		m_hostView.sendBroadcast(i);	

	}
	protected void init(int msg)
	{
		PLAY_MSG = msg;
	}
	
	//play list
	List<Media_item>	media_play_list = new ArrayList<Media_item>();
	/**
	 * Set to size+1 once the list is exhausted, which getPlayState reads as finished.
	 */
	public int	m_next_media_pos = 0;	//next media position to play;
	
	protected void setStopPlayTimer()		//播放完指定时间后停止下一个
	{
		if( m_mediaStopTime != null )
			m_mediaStopTime.cancel();
		if( cur_play_item == null )
			return;
		// A play_length of 0 means no time limit, so the item then ends only by completion or
		// error.
		if( cur_play_item.play_length != 0)
		{
			m_mediaStopTime = new Timer();
			
			TimerTask mediaStopTask = new TimerTask()
			{
				@Override
				public void run() {
					sendPlayNextMsg();
				}
			};
			// Converts seconds to milliseconds: a play_length of 30 posts the next-item message
			// after 30000 ms.
			m_mediaStopTime.schedule(mediaStopTask, cur_play_item.play_length * 1000);
		}
	}
	
	public void sendPlayNextMsg()
	{
		 Log.e(TAG, "sendPlayNextMsg");
		 postEvent2UI(PLAY_MSG,0,null);
	}
	
	public void onPlayNext()
	{
		 stop();
		 if( m_mediaStopTime != null )
			 m_mediaStopTime.cancel();
		 // A repeating item is played again without using up a list position.
		 if( cur_play_item == null || !cur_play_item.repeat )		//only repeat is not set
		 	cur_play_item = get_next_item();
	     if( cur_play_item == null )  //no more media to play
		 {
			 if( !TYPE.equals("AUDIO"))
				 postEvent2UI(26,0,null);
		 }
		 else  //play the media
		 {
			 showPlayView();
			 postEvent2UI(21,0,String.format("Will play %s,length %d, %d of %d",TYPE,cur_play_item.play_length,m_next_media_pos,media_play_list.size()));
			 
			 // media_type 1 sets the audio level, 4 sets neither level, and any other type sets
			 // the video level.
			 if( cur_play_item.media_type == 1 )
				 m_iAudioVol = cur_play_item.volume_level;
			 else if( cur_play_item.media_type != 4 )
				 m_iVideoVol = cur_play_item.volume_level;
			 adjustVolume();
			 play();
		}
	}
	
	void adjustVolume()
	{
		if( cur_play_item == null || cur_play_item.volume_level == 0 )
			return;
		int volumeLevel = cur_play_item.volume_level;
		// Applies the largest of the item, video and audio levels; for example, item 40, video 70
		// and audio 50 give 70, and with a maximum of 15 the stream is set to 15*70/100 = 10 by
		// integer division.
		if( cur_play_item.volume_level < m_iVideoVol )
			volumeLevel = m_iVideoVol;
		if( volumeLevel < m_iAudioVol )  //audio has higher priority.
			volumeLevel = m_iAudioVol;
		AudioManager audioManager = (AudioManager) m_hostView.getSystemService(Context.AUDIO_SERVICE);
		// The system volume is recorded before the first change since the last restore, so restoreVolume can put it back.
		if( m_sysVol == -1 )
		{
			m_sysVol = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
			m_sysMaxVol = audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
		}
		//音量控制,初始化定义
		audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, m_sysMaxVol*volumeLevel/100, 
                AudioManager.FLAG_REMOVE_SOUND_AND_VIBRATE);		
	}
	
	/**
	 * Acts only after adjustVolume has recorded m_sysVol; resetting it to -1 lets the next
	 * adjustVolume record the current volume again.
	 */
	public void restoreVolume()
	{
		if( m_sysVol == -1 )
			return;
		AudioManager audioManager = (AudioManager) m_hostView.getSystemService(Context.AUDIO_SERVICE);
		audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, m_sysVol, 
                AudioManager.FLAG_REMOVE_SOUND_AND_VIBRATE);	
		m_sysVol = -1;
	}

	synchronized void push_media_item(Media_item m)
	{
		media_play_list.add(m);
	}

	synchronized void clear_media_list()
	{
		stop();
		media_play_list.clear();
		m_next_media_pos = 0;
		cur_play_item = null;
	}

	// 0: nothing playable, 1: list finished, 2: playing
	public synchronized int getPlayState()
	{
		if( media_play_list.size() == 0 )
			return 0;
		for(int i=0;i<media_play_list.size();i++)
		{
			if( !media_play_list.get(i).error )
			{
				// True only after get_next_item has run past the end, because it then sets the
				// position to size+1.
				if( m_next_media_pos > media_play_list.size() )
					return 1;
				return 2;
			}
		}
		return 0;
	}
	
	synchronized Media_item get_next_item()
	{
		Media_item media=null;
		if( media_play_list.size() <= m_next_media_pos )		//nothing to play
		{
			//repeat play the list
			m_next_media_pos = media_play_list.size()+1;
			return null;
		}
		else  //just check the play list
		{
			media = media_play_list.get(m_next_media_pos);
			// Only the last item keeps its repeat flag, so a repeating final item loops through
			// onPlayNext while earlier ones play once.
			if( m_next_media_pos < media_play_list.size()-1 ) //not the last item, unset the repeat
				media.repeat = false;
			m_next_media_pos++;
		}
		return media;
	}
}
