/*
 * Plays audio items from the shared play list, either through a MediaPlayer for URLs or through a
 * generated tone when play_url has the form HZ=<frequency>. play stops the previous playback
 * first, then either starts the tone thread or prepares the MediaPlayer asynchronously. The
 * prepared listener starts playback and arms the base class's stop timer. Completion, errors and
 * that timer each end in sendPlayNextMsg. initPlayer must run before play, stop or releasePlayer,
 * because it creates both players.
 */
package com.prirono.bio2.greenhouse;

import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;
import android.media.MediaPlayer;
import android.util.Log;

class AudioPlayerManager extends BasePlayerManager {
	public AudioPlayerManager(int play_msg)
	{
		TYPE = "AUDIO";
		init(play_msg);
	}
	
	/**
	 * Streams one-second blocks of 16-bit mono PCM from its own thread, one block per second of
	 * the item's play_length.
	 */
	class ToneGenerator{
	    int sampleRate = 44100;  
	    final int duration = 1; // seconds 	    
	    double sample[] = null;
	    byte generatedSnd[] = null;
	    float m_freq = 400;
	    Thread	m_PlayThread = null;
	    /**
	     * Volatile because stop writes it on the caller's thread while the play loop reads it.
	     */
	    volatile boolean m_bStop = false;
	    AudioTrack m_audioTrack = null;
	    /**
	     * Running phase used only by genToneSquare, so square-wave blocks join without a jump;
	     * play resets it.
	     */
	    double m_ph = 0 ;
        /**
         * Joins the play thread before releasing the track, so the loop is no longer writing to it
         * when it is released.
         */
        synchronized void stop()
        {
        	m_bStop = true;
        	if( m_PlayThread != null  )
			{
				try{
					m_PlayThread.interrupt();
					m_PlayThread.join();
					m_PlayThread = null;
					
				}catch(Exception e)
				{
				}
			}
        	if(m_audioTrack != null)
        	{
	    		m_audioTrack.stop();
	    		m_audioTrack.release();
	    		m_audioTrack = null;
        	}
        	
        }
            
        synchronized void play()
        {
        	m_bStop = false;
        	m_ph = 0 ;
        	m_PlayThread = new Thread()
        	{
				@Override
                public void run(){
                	try{
	                	setStopPlayTimer();
	                	// For play_url "HZ=440" the frequency becomes 440.0; a malformed value
	                	// throws and goes through onPlayError.
	                	m_freq = Float.parseFloat(cur_play_item.play_url.replace("HZ=", ""));
	                	int play_length = cur_play_item.play_length;
	                	int idx = 0 ;
	        	    	// The buffer of sampleRate*2 bytes holds exactly one second of 16-bit mono
	        	    	// audio, the size of one generated block.
	        	    	m_audioTrack = new AudioTrack(AudioManager.STREAM_MUSIC, sampleRate,
	        					        AudioFormat.CHANNEL_OUT_MONO, AudioFormat.ENCODING_PCM_16BIT, sampleRate * 2, 
	        					        AudioTrack.MODE_STREAM);
						while( !m_bStop )
	                	{
							// play_length counts one-second blocks, so 5 writes five blocks and 0
							// or less writes none.
							if( play_length-- <= 0 )
							 	break;
							
	                		genToneSin(idx++);
	                		m_audioTrack.write(generatedSnd, 0, generatedSnd.length);
	        				// Playback starts only after the first block is queued, so the track
	        				// never starts on an empty buffer.
	        				if( idx == 1)
	        					m_audioTrack.play();
	                	}  //while
                	}catch(Exception e)
                	{
    					android.util.Log.e(TAG, e.toString());
    					onPlayError();
                	}catch(OutOfMemoryError e)
                	{
    					android.util.Log.e(TAG, e.toString());
    					onPlayError();
                	}
				}
					
        	};
		  	m_PlayThread.start();
        	
        }
        //make some sound
        void  genToneSin(int block){
        	sample = new double[sampleRate];
        	
        	for(int i=0; i<sampleRate; i++)
        	{
        		// Phase comes from the absolute sample index block*sampleRate+i, so consecutive
        		// blocks stay continuous; at 400 Hz one cycle spans about 110 samples.
        		sample[i] = Math.sin(2 * Math.PI * (block*sampleRate + i)   * m_freq /sampleRate);
        	}
        	int idx=0;
        	//convert to 16 bit pcm sound array
        	//assumes the sample buffer is normalized.
        	generatedSnd = new byte[2*sampleRate];
        	for(double dVal : sample) {
        	// scale to maximum amplitude
        		short val = (short) ((dVal * 32759));
        	// in 16 bit wav PCM, first byte is the low order byte
        		generatedSnd[idx++] = (byte) (val & 0x00ff);
        	    // Little-endian order: for val = -2 (0xFFFE) the bytes written are 0xFE, then
        	    // 0xFF.
        	    generatedSnd[idx++] = (byte) ((val & 0xff00) >>> 8);
        	}
        }
        //make some sound
       synchronized void genToneSquare(int block)  
        {  
            sample = new double[sampleRate];  
    		
    		double pi2 = 8*Math.atan(1);  //3.1415926*2  
    		for (int i=0;i<sampleRate;i++)  
    		 {  
    			double amp = 10000;  
    			double value = amp*Math.sin(m_ph);  
    			// Only the sign of the sine is used, giving full-scale ±32767; an exact zero
    			// leaves the sample at 0.
    			if (value>0) sample[i]=32767;  
    			if (value<0) sample[i]=-32767;  
    			m_ph+=pi2*m_freq/sampleRate;  
    		 }   
            int idx=0;  
            //convert to 16 bit pcm sound array  
            //assumes the sample buffer is normalised.  
             generatedSnd = new byte[2*sampleRate];  
            for(double dVal : sample) {  
            // scale to maximum amplitude  
             short val = (short) ((dVal * 1));  
            // in 16 bit wav PCM, first byte is the low order byte  
             generatedSnd[idx++] = (byte) (val & 0x00ff);  
             generatedSnd[idx++] = (byte) ((val & 0xff00) >>> 8);  
    
            }  
        }  
	};

	@Override
	protected void hidePlayView() {
		
	}

	MediaPlayer		m_audioPlayer = null;
	ToneGenerator	m_tonePlayer = null;
	public int initPlayer() {
		m_tonePlayer = new ToneGenerator();
		m_audioPlayer = new MediaPlayer();
		m_audioPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener(){

			@Override
			public void onCompletion(MediaPlayer mp) {
				sendPlayNextMsg();
			}});
		m_audioPlayer.setOnErrorListener(new MediaPlayer.OnErrorListener() {   
		    @Override
		    public boolean onError(MediaPlayer mp, int what, int extra) {  
		    	onPlayError();
		    	// Returning true marks the error as handled, so MediaPlayer does not also fire the
		    	// completion listener and advance twice.
		    	return true;
		    }
		});
		m_audioPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
			@Override
			public void onPrepared(MediaPlayer mp) {
				m_audioPlayer.start();
				postEvent2UI(21,0, "Now play audio " + String.valueOf(m_next_media_pos));
				// The stop timer starts only once playback begins, so prepare time does not count
				// against play_length.
				setStopPlayTimer();
			}
			});
		return 0;
	}

	@Override
	public int releasePlayer() {
		stop();
		m_audioPlayer.release();
		return 0;
	}


	@Override
	public void play() {
		stop();
		// Set after stop, which zeroes it, so this item's level becomes the audio floor used by
		// adjustVolume.
		m_iAudioVol = cur_play_item.volume_level;
		if( cur_play_item.play_url.startsWith("HZ=") )
		{
			m_tonePlayer.play();
			return;
		}
		try{
			// setDataSource needs the idle state that the reset inside stop has just produced.
			m_audioPlayer.setDataSource(cur_play_item.play_url);
			m_audioPlayer.prepareAsync();
		}catch(Exception e)
		{
			android.util.Log.e(TAG, "Failed to play audio, play next", e);
			onPlayError();
		}
	}

	@Override
	protected void showPlayView() {
		
	}
	@Override
	protected void stop() {
		// Clears the audio level, so adjustVolume no longer uses this item's level as a floor.
		m_iAudioVol = 0;
		if( m_mediaStopTime != null )
			m_mediaStopTime.cancel();
		m_tonePlayer.stop();
		// reset returns the MediaPlayer to idle, so the next play can set a new data source.
		m_audioPlayer.reset();
	}
	
}
