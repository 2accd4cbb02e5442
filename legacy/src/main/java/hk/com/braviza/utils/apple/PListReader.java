/*
 * Turns an XML property list into Java maps and lists through SAX callbacks. Each dict opens a new
 * HashMap after saving the enclosing one on mObjectStack; an array saves the enclosing dict the
 * same way and sets beginArray, so its first dict or string child decides which list type is
 * created. End tags pop the saved container back, key text is held in mKey, and string text goes
 * into the current dict under that key or into the string list. parseXML and parseResource run the
 * parser with this object as handler, and results are read from the public fields.
 */
package hk.com.braviza.utils.apple;

import android.content.Context;
import android.util.Log;

import java.io.File;
import java.io.IOException;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.Stack;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.Attributes;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

public class PListReader extends DefaultHandler {
	private static final String LOG_TAG = "PListHeader";

	public Map<String, Object> 		mDict;	/* root dictionary */
	public ArrayList<Map<String, Object>>	mDictArray;
	public ArrayList<String>	mStringArray;
	
	/**
	 * The enclosing dict is pushed first, then the dict list the new dict joined, so end tags
	 * restore them in reverse.
	 */
	private Stack<Object>	mObjectStack = new Stack<Object>();
	private String	mKey;	/* hold the key */
	private String  mValue; /* hold the value */
	/**
	 * Set when an array opens and cleared by its first dict or string child, which decides whether
	 * mDictArray or mStringArray is created.
	 */
	private boolean beginArray = false;	/* if we begin an array? */
	
	@Override
	public void startElement(String uri, String name, String qName,
			Attributes atts) {
		String key = name.trim();
		// each element's text starts empty and collects every chunk the parser delivers
		mValue = "";
		if (key.equals("dict")) {
			// setup sub-dictionary first
			if (mDict != null) {
				mObjectStack.push(mDict);
			}
			
			// create a new dict
			mDict = new HashMap<String, Object>();
			
			// if case of a new array
			if (beginArray == true) {
				mDictArray = new ArrayList<Map<String, Object>>();
				beginArray = false;
			}
			
			if (mDictArray != null) {
				mDictArray.add(mDict);
				// The matching end of this dict pops the list back into mDictArray, so a sibling
				// dict in the same array joins the same list.
				mObjectStack.push(mDictArray);
			}
			
			// set array to null
			mDictArray = null; mStringArray = null;
		}
		else if (key.equals("array")) {
			beginArray = true;
			// an enclosing dict is saved so its entries after the array still go into it; the
			// array's strings go to the string list, not under the pending key
			if (mDict != null) mObjectStack.push(mDict);
			mKey = null;
			
			// set to null incase across different group
			mDictArray = null; mStringArray = null; mDict = null;
		}
	}
	
	protected void prepareCurrentDict() {
		if (mDict == null) mDict = new HashMap<String, Object>();
	}
	
	protected void popStack() {
		// With an empty stack nothing changes, so the outermost container stays in the fields
		// after the last end tag.
		if (mObjectStack.empty() == false) {
			// All three are cleared first so only the popped container is current afterward; the
			// string list is never saved on the stack.
			mDictArray = null; mDict = null; mStringArray = null;
			Object stackTop = mObjectStack.pop();
			if (stackTop instanceof ArrayList<?>) 
				mDictArray = (ArrayList<Map<String, Object>>)stackTop;
			else if (stackTop instanceof Map<?,?>)
				mDict = (Map<String, Object>)stackTop;
		}

	}

	@Override
	public void endElement(String uri, String name, String qName)
			throws SAXException {
		String key = name.trim();
		
		if (key.equals("dict")) {
			// change back to key/object
			popStack();
		}
		else if (key.equals("array")) {
			popStack();
		}
		else if (key.equals("key")) {
			// key in dictionary
			mKey = mValue;
		}
		else if (key.equals("string")) {
			// The first string of a freshly opened array starts a new string list.
			if (beginArray == true) {
				mStringArray = new ArrayList<String>();
				beginArray = false;
			}
			
			// content
			if (mKey != null) {
				// A pending key makes this a dict entry; clearing it sends later keyless strings
				// to the string list.
				mDict.put(mKey, mValue);
				mKey = null; // clear key
			}
			else mStringArray.add(mValue);

		}
	}
	
	@Override
	public void characters(char[] ch, int start, int length) {
		// The parser may split one text into several chunks, so each is appended.
		mValue += new String(ch, start, length);
	}
	
	// never load external entities or DTDs referenced by the document
	@Override
	public InputSource resolveEntity(String publicId, String systemId) {
		return new InputSource(new StringReader(""));
	}
	
	/** parseXML
	 * Parse .plist file from the path given
	 * @param filename path of the file
	 */
	public void parseXML(String filename) {
		SAXParserFactory factory = SAXParserFactory.newInstance();
		try {
			SAXParser saxParser = factory.newSAXParser();
			// Exceptions are only logged; nothing tells the caller the parse failed.
			saxParser.parse(new File(filename), this);
		} catch (IOException e) {
			Log.e(LOG_TAG, e.toString());
		} catch (SAXException e) {
			Log.e(LOG_TAG, e.toString());
		} catch (ParserConfigurationException e) {
			Log.e(LOG_TAG, e.toString());
		}
	}
	
	/** parseResource
	 * Parse .plist file from the resource ID
	 * @param resId resource id of .plist file
	 */
	public void parseResource(Context context, int resId) {
		SAXParserFactory factory = SAXParserFactory.newInstance();
		try {
			SAXParser saxParser = factory.newSAXParser();
			// The fields are not reset, so a second parse continues from the state the first one
			// left.
			saxParser.parse(context.getResources().openRawResource(resId), this);

		} catch (IOException e) {
			Log.e(LOG_TAG, e.toString());
		} catch (SAXException e) {
			Log.e(LOG_TAG, e.toString());
		} catch (ParserConfigurationException e) {
			Log.e(LOG_TAG, e.toString());
		}

	}
}
