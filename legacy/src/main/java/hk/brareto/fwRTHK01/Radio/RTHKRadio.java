package hk.brareto.fwRTHK01.Radio;

import android.util.Log;

import hk.com.braviza.utils.radio.StreamingMediaPlayer;

import java.io.File;
import java.io.IOException;

public class RTHKRadio{

	
	private StreamingMediaPlayer 		mMediaPlayer;
	private final static String LOG_TAG = "RTHKRadio";
	
	public RTHKRadio(File file){
		mMediaPlayer = new StreamingMediaPlayer(file);
	}
	
	public boolean playStreamingRadio(String url) {
		try {
			// Passes the URL with two fixed long arguments to the streaming player; an
			// IOException is logged and reported as false.
			mMediaPlayer.startStreaming(url, 10000000L, 100000000L);
        } catch(IOException e) {
          Log.e(LOG_TAG, "failed to stream audio");
          return false;
        }
		return true;
	}

}
