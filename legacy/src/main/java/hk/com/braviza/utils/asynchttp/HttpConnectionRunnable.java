/*
 * Holds one HTTP request and runs it on a ConnectionManager thread, reporting through a Handler.
 * create stores the method, URL, body and reference and queues the object; run sends DID_START,
 * executes the request with a new DefaultHttpClient, then sends DID_SUCCEED carrying the body text
 * or a decoded Bitmap, or DID_ERROR carrying the exception. Messages are delivered on the
 * Handler's thread, so results arrive there rather than on the worker thread. run ends by calling
 * didComplete so the next queued request can start.
 */
package hk.com.braviza.utils.asynchttp;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Message;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.StringWriter;
import java.io.Writer;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpDelete;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpPut;
import org.apache.http.entity.BufferedHttpEntity;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.HttpConnectionParams;

// Runs an HTTP request in a background thread and reports to a Handler
public class HttpConnectionRunnable  implements Runnable {
	
	// Default Handler for UI thread if not explicitly set
	private Handler handler;
	
	// Types of requests we can call
	private static final int GET=0;
	private static final int POST=1;
	private static final int PUT=2;    
	private static final int DELETE=3;
	/**
	 * Order matters: run treats every code below BITMAP as a text request whose body is read into
	 * a String.
	 */
	private static final int BITMAP=4;
	
	// Type of request we are making for non-bitmap connection
	private int method;    
	private String url;    
	private String data;
	    
	// User-specified data for this connection
	public Object reference;

	// The HTTPClient used in the request
  	private HttpClient httpClient;

	// Connection requests can be activated, canceled, and completed  
	public static final int DID_START=0;    
	/**
	 * DID_START has no payload; DID_ERROR's obj is the exception and DID_SUCCEED's obj is the
	 * String or Bitmap result.
	 */
	public static final int DID_ERROR=1;
	public static final int DID_SUCCEED=2;

	// Default constructor for UI thread  
	public HttpConnectionRunnable() { 
		// new Handler() binds to the constructing thread's Looper, so this constructor needs a
		// thread that has one, such as the UI thread.
		this(new Handler());
	}

	// Constructor with the Handler that created this object  
	public HttpConnectionRunnable(Handler _handler) {    
		handler = _handler;  
	}

	// Add this connection to the queue  
	public void create(int _method, String _url, String _data, Object _reference) {    
		method = _method;   	    
		url = _url;    	    
		data = _data;    
		reference = _reference;    
		// The request runs only once the manager moves it out of its queue, which can be later
		// than this call.
		ConnectionManager.getInstance().push(this);  
	}
	    
	// Cancel this connection, if the parent object chooses  
	public void cancel() {    
		ConnectionManager.getInstance().cancel(this);  
	}

	// Initiate a HTTP GET request    
	public void get(String _url) {    
		create(GET,_url,null,null);  
	}
	    
	// Initiate a HTTP POST request  
	public void post(String _url, String _data) {    
		create(POST,_url,_data,null);  
	}
	    
	// Initiate a HTTP PUT request  
	public void put(String _url, String _data) {    
		create(PUT,_url,_data,null);  
	}
	    
	// Initiate a HTTP DELETE request  
	public void delete(String _url) {    
		create(DELETE,_url,null,null);  
	}
	
	// Initiate a HTTP Bitmap request
	public void bitmap(String _url) {
		create(BITMAP, _url, null, null);
	}
	
	public void bitmap(String _url, Object _reference) {
		create(BITMAP, _url, null, _reference);
	}

	
	// This method runs in a background thread  
	@Override
	public void run() {    
		handler.sendMessage(Message.obtain(handler,DID_START));    
		httpClient = new DefaultHttpClient();
			    
		// Set the default socket timeout (SO_TIMEOUT) 
		// in milliseconds which is the timeout for waiting for data.
		int timeoutSocket = 25000;
		// Only the wait-for-data timeout is set; connection setup keeps the client's default.
		HttpConnectionParams.setSoTimeout(httpClient.getParams(), timeoutSocket);
			
		// Any exception from the request or the reading becomes DID_ERROR instead of DID_SUCCEED;
		// didComplete follows the try either way, so the manager's slot is freed after both
		// outcomes.
		try {     
			HttpResponse response = null;
			switch (method) {       
				case GET:         
					response = httpClient.execute(new HttpGet(url));         
					break;       
				case POST:         
					HttpPost post = new HttpPost(url);         
					post.setEntity(new StringEntity(data));         
					response = httpClient.execute(post);         
					break;       
				case PUT:         
					HttpPut put = new HttpPut(url);         
					put.setEntity(new StringEntity(data));         
					response = httpClient.execute(put);         
					break;       
				case DELETE:         
					response = httpClient.execute(new HttpDelete(url));         
					break;
				case BITMAP:
					response = httpClient.execute(new HttpGet(url));
					// Bitmap requests send their own success message here, so the text path below
					// skips them.
					processBitmapEntity(response.getEntity());
			}
				
			// For standard requests, set the response
			if (method < BITMAP) processEntity(response.getEntity());
				  
		} catch (Exception e) {    
			// Pass back any exception as an error      
			handler.sendMessage(Message.obtain(handler,DID_ERROR,e));    
		} catch (OutOfMemoryError e) {
			// an image too large to buffer or decode is an error as well
			handler.sendMessage(Message.obtain(handler,DID_ERROR,new Exception(e)));
		}
		// the client is used for this request only, so its connections are closed now
		httpClient.getConnectionManager().shutdown();
			
		// Tell the ConnectionManager to start the next one in the queue    
		ConnectionManager.getInstance().didComplete(this);
	}
	// Process entity and call the result listener
	private void processEntity(HttpEntity entity) throws IllegalStateException, IOException {    
		Writer writer = new StringWriter();    
		char[] buffer = new char[1024];     
		// Decodes with the platform default charset; any charset in the response headers is not
		// consulted.
		BufferedReader br = new BufferedReader(new InputStreamReader(entity.getContent()));     
		int n;     
		while((n = br.read(buffer)) != -1) {       
			writer.write(buffer, 0, n);    
		}    
		String result = writer.toString();    
		Message message = Message.obtain(handler, DID_SUCCEED, result); 
		handler.sendMessage(message);  
	}
	// Process bitmap entity and call the result listener
	private void processBitmapEntity(HttpEntity entity) throws IOException {    
		// Buffering loads the whole body into memory before decoding; decodeStream returns null
		// for undecodable data, which is still sent as DID_SUCCEED.
		BufferedHttpEntity bufHttpEntity = new BufferedHttpEntity(entity);    
		Bitmap bm = BitmapFactory.decodeStream(bufHttpEntity.getContent());    
		handler.sendMessage(Message.obtain(handler, DID_SUCCEED, bm)); 
	}
}
