/*
 * Queues HTTP request runnables and runs each on its own thread, at most MAX_CONNECTIONS at once,
 * in arrival order. push adds to the queue and starts the head if a slot is free; each runnable
 * calls didComplete when its run ends, which frees its slot and starts the next queued one. The
 * cancel methods drop matching requests from the queue and interrupt and forget matching running
 * threads.
 */
package hk.com.braviza.utils.asynchttp;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

// This singleton manages the queue of HTTP requests
public class ConnectionManager {
	
	// HashMap of active requests; shouldn't be more than MAX_CONNECTIONS
	private Map<HttpConnectionRunnable, Thread> active;
	
	// ArrayList of requests waiting for activation
	private ArrayList<HttpConnectionRunnable> queue;
	
	//  number of maximum simultaneous HTTP requests
	public static final int MAX_CONNECTIONS = 5;    
	
	// singleton 
	private static ConnectionManager instance;
	public static ConnectionManager getInstance() {
		if (instance == null) {
			instance = new ConnectionManager();
		}
		return instance;
	}
	

	
	// Initialize the hash map and array list
	public ConnectionManager() {
		active = new HashMap<HttpConnectionRunnable, Thread>(); 
		queue = new ArrayList<HttpConnectionRunnable>();
	}
	
	// Add a request to the queue; activate if there is room 
	public void push(HttpConnectionRunnable runnable) {    
		queue.add(runnable);    
		if (active.size()<MAX_CONNECTIONS) {      
			startNext();    
		}  
	}
	
	// Remove all instances of a request from the queue and active list 
	public void cancelByObject(Object reference) {    
		Iterator<HttpConnectionRunnable> itr = queue.iterator(); 
		while(itr.hasNext() == true) {    
			HttpConnectionRunnable r = itr.next();      
			// Matched by identity; requests started without a reference, such as get or post, all
			// match a null argument.
			if (r.reference == reference)  
				itr.remove();    
		}    
		itr = active.keySet().iterator();    
		while(itr.hasNext()) {    
			HttpConnectionRunnable r = itr.next();      
			if (r.reference == reference) {      
				Thread t = active.get(r);      
				// Removing a running entry frees a slot but starts nothing; queued work waits for
				// the next push or completion.
				t.interrupt();      
				itr.remove();    
			}  
		}
	}
	    
	// Remove one request from the queue or active list  
	public void cancel(HttpConnectionRunnable trun) {    
		Iterator<HttpConnectionRunnable> itr = queue.iterator();    
		while(itr.hasNext()) {      
			HttpConnectionRunnable r = itr.next();      
			if (r == trun) itr.remove();    
		}    
		itr = active.keySet().iterator();    
		while(itr.hasNext()) {      
			HttpConnectionRunnable r = itr.next();      
			if (r == trun) {        
				Thread t = active.get(r);        
				t.interrupt();        
				itr.remove();      
			}    
		}  
	}    

	// Start a request in the queue  
	private void startNext() {    
		if (!queue.isEmpty()) {      
			HttpConnectionRunnable next = queue.get(0);      
			queue.remove(0);      
			Thread thread = new Thread(next); 
			// Recorded before start, so the thread's didComplete finds its entry to remove.
			active.put(next,thread);  
			thread.start();    
		}
	}
	
	// This runs inside the HttpConnectionRunnable object on completion  
	
	public void didComplete(HttpConnectionRunnable runnable) {    
		// One finished request starts at most one queued request, keeping the active count within
		// the limit.
		active.remove(runnable);    
		startNext();  
	}
}
