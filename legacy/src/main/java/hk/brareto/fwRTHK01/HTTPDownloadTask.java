/*
 * Reads the first URL to the end in 1 KB chunks on a background thread, counting the bytes in a
 * local total, and returns the String created at the start; any exception is logged under the tag
 * "err".
 */
package hk.brareto.fwRTHK01;

import android.os.AsyncTask;
import android.util.Log;

import java.io.BufferedInputStream;
import java.io.InputStream;
import java.net.URL;

public class HTTPDownloadTask  extends AsyncTask<URL,Integer,String>  { 

    @Override 
    protected String doInBackground(URL... urls) { 
        int count; 
        String retval = new String();
		try {
			InputStream input = new BufferedInputStream(urls[0].openStream());
			
			try {
				byte data[] = new byte[1024];
				int total = 0;
				while ((count = input.read(data)) != -1) {
				    total += count;
				}
			} finally {
				input.close();
			}
		}
		catch (Exception e)
		{
			Log.e("err", String.valueOf(e.getMessage()));
		}
        return retval; 
    } 
    protected void omProgressUpdate(Integer... values) {} 
    protected void onPostExecute(String result) {} 
    }
