/*
 * Parses an XML list of item elements into StreamInfo records and picks the one whose device
 * patterns fit the running phone. The SAX callbacks share currentKey and currentString:
 * startElement chooses which leaf is being read, characters appends its text, and endElement
 * stores the trimmed text in the current item and adds each finished item to info. getMatchInfo
 * must be called only after parseString or parseURL has filled info.
 */
package hk.brareto.fwRTHK01;

import android.os.Build;
import android.util.Log;

import java.io.IOException;
import java.io.InputStream;
import java.io.StringReader;
import java.net.URL;
import java.util.ArrayList;
import java.util.Iterator;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.Attributes;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;
import org.xml.sax.helpers.DefaultHandler;

public class LiveXMLHandler extends DefaultHandler {

	
	
	private static final int KEY_NONE = -1;
	private static final int KEY_ITEM = 1;
	private static final int KEY_DEVICES = 2;
	private static final int KEY_DEVICE = 3;
	private static final int KEY_STREAMS = 4;
	private static final int KEY_STREAM = 5;
	private static final int KEY_PROXY = 6;
	private static final int KEY_AUTORECONNECT = 7;
	private int currentKey = KEY_NONE;
	private String currentString;

	/**
	 * One item holds device patterns of the form model/version, its stream entries, and two flags
	 * that default to no proxy and auto-reconnect on.
	 */
	public class StreamInfo {
		public ArrayList<String> deviceNames = new ArrayList<String>();
		public ArrayList<String> streams = new ArrayList<String>();
		public boolean proxy;
		public boolean autoreconnect;
		public StreamInfo()
		{
			proxy = false;
			autoreconnect = true;
		}
	}
	StreamInfo item;
	ArrayList<StreamInfo> info = new ArrayList<StreamInfo>();

	
	/**
	 * Each item start tag creates a fresh StreamInfo; the keyed leaf elements set currentKey and
	 * reset currentString, so their text collects from empty.
	 */
	public void startElement(String uri, String name, String qName, Attributes atts) {
		String tName = name.trim();
		if (tName.equals("item")) {
			item = new StreamInfo();
		} else if (tName.equals("item"))
			currentKey = KEY_ITEM;
		else if (tName.equals("devices"))
			currentKey = KEY_DEVICES;
		else if (tName.equals("device"))
			currentKey = KEY_DEVICE;
		else if (tName.equals("streams"))
			currentKey = KEY_STREAMS;
		else
			if (tName.equals("stream"))
				currentKey = KEY_STREAM;
			else
				if (tName.equals("proxy"))
					currentKey = KEY_PROXY;
				else
					if (tName.equals("autoreconnect"))
						currentKey = KEY_AUTORECONNECT;
		if (currentKey != KEY_NONE)
			currentString = "";
	}

	/**
	 * The switch uses the key set by the matching start tag. Only device, stream, proxy and
	 * autoreconnect store anything, and their end tags reset the key to KEY_NONE so that later
	 * text is not collected.
	 */
	public void endElement(String uri, String name, String qName)
			throws SAXException {
		String tString = currentString.trim();
		switch (currentKey)
		{
		case KEY_DEVICE:
			item.deviceNames.add(tString);
			break;
		case KEY_STREAM:
			item.streams.add(tString);
			break;
		case KEY_PROXY:
			// Only the exact text "1" turns proxy on, and only "0" turns autoreconnect off.
			if (tString.equals("1"))
				item.proxy = true;
			break;
		case KEY_AUTORECONNECT:
			if (tString.equals("0"))
				item.autoreconnect = false;
			break;
		}
		String tName = name.trim();
		if (tName.equals("item")) {
			info.add(item);
			item = null;
		} else if (tName.equals("devices"))
			;
		else if (tName.equals("streams"))
			;
		else if (tName.equals("device"))
			currentKey = KEY_NONE;
		else
			if (tName.equals("stream"))
				currentKey = KEY_NONE;
			else
				if (tName.equals("proxy"))
					currentKey = KEY_NONE;
				else
					if (tName.equals("autoreconnect"))
						currentKey = KEY_NONE;
	}

	/**
	 * Text for one element may arrive in several calls, so the pieces are appended.
	 */
	public void characters(char ch[], int start, int length) {
		if (currentKey != KEY_NONE) {
			currentString = currentString
					+ new String(ch).substring(start, start + length);
		}
	}

	public void parseString(String xmlString)
	{
		try {
			/* Get a SAXParser from the SAXParserFactory. */
			SAXParserFactory spf = SAXParserFactory.newInstance();
			try {
				// These settings stop the parser from loading external entities; a parser that
				// rejects them keeps its defaults and parsing goes on.
				spf.setFeature("http://xml.org/sax/features/external-general-entities", false);
				spf.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			} catch (Exception e) {
				// Parser does not support these features
			}
			SAXParser sp = spf.newSAXParser();
			// Errors are logged, and info keeps the items completed before the error; each parse
			// call appends to the same list.
			sp.parse(new InputSource(new StringReader(xmlString)), this);
			
		} catch (IOException e) {
			Log.e("RSSReader", e.toString());
		} catch (SAXException e) {
			Log.e("RSSReader", e.toString());
		} catch (ParserConfigurationException e) {
			Log.e("RSSReader", e.toString());
		}
	}
	public void parseURL(URL url) {
		try {
			/* Get a SAXParser from the SAXParserFactory. */
			SAXParserFactory spf = SAXParserFactory.newInstance();
			try {
				spf.setFeature("http://xml.org/sax/features/external-general-entities", false);
				spf.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			} catch (Exception e) {
				// Parser does not support these features
			}
			SAXParser sp = spf.newSAXParser();

			/* Get the XMLReader of the SAXParser we created. */
			XMLReader xr = sp.getXMLReader();

			/* Use this handler as the content handler of the XML-Reader */
			xr.setContentHandler(this);

			/* Parse the xml-data from our URL. */
			InputStream stream = url.openStream();
			try {
				InputSource is = new InputSource(stream);
				xr.parse(is);
			} finally {
				stream.close();
			}

		} catch (IOException e) {
			Log.e("RSSReader", e.toString());
		} catch (SAXException e) {
			Log.e("RSSReader", e.toString());
		} catch (ParserConfigurationException e) {
			Log.e("RSSReader", e.toString());
		}
	}

	/**
	 * Splits the pattern on '*' and requires each piece to occur in order after the previous
	 * match; the first piece may start anywhere. For input "4.0.4" and pattern "4.*", the only
	 * piece "4." is found at 0, so the method returns true. A pattern of just "*" splits into no
	 * pieces and matches anything.
	 */
	public static boolean wildCardMatch(String input, String regex)
	{
		String[] matches = regex.split("\\*");
		for (String a:matches)
		{
			int i = input.indexOf(a);
			if (i == -1)
				return false;
			else
			{
				input = input.substring(i + a.length());
			}
		}
		return true;
	}
	/**
	 * Returns the first item with a device entry whose model part matches Build.MODEL and whose
	 * version part matches Build.VERSION.RELEASE; entries without exactly one '/' are skipped.
	 */
	public StreamInfo getMatchInfo()
	{		
		String model = android.os.Build.MODEL;
		String androidVer = Build.VERSION.RELEASE;
		for (StreamInfo i:info)
		{
			for (String d:i.deviceNames)
			{
				String[] models = d.split("\\/");
				if (models.length == 2)
				{
					if (wildCardMatch(model, models[0]))
					{
						if (wildCardMatch(androidVer, models[1]))
						{
							Log.i("LiveXMLHeader", "Match to " + d);
							return i;
						}
					}
				}
			}
		}
		Log.i("LiveXMLHeader", "Nothing matched");
		// When nothing matches, the last item is the fallback; an empty info list makes get(-1)
		// throw.
		return info.get(info.size()-1);
	}
}
