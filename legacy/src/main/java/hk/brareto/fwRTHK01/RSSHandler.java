/*
 * Parses an RSS-style XML feed with SAX into string maps: each item or program element becomes one
 * map keyed by its child element names, and values read outside items go into pubDate and misc.
 * When categorizeItem is set, each closing cat element takes the items gathered so far as its
 * programs and starts a fresh list, so cats holds one ProgramCategory per category in document
 * order. The three SAX callbacks share currentKey and currentString: startElement picks the key
 * and clears the buffer, characters appends text, and endElement stores the trimmed text and
 * resets the key. parseString and parseURL run the parse and log failures instead of throwing
 * them.
 */
package hk.brareto.fwRTHK01;

import android.util.Log;

import java.io.IOException;
import java.io.InputStream;
import java.io.StringReader;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.Attributes;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;
import org.xml.sax.helpers.DefaultHandler;

public class RSSHandler extends DefaultHandler {
	/**
	 * Tag codes for the recognised child elements; they are only compared in switches, and
	 * KEY_NONE means text between tags is not collected.
	 */
	private static final int KEY_NONE = -1;
	private static final int KEY_ID = 1;
	private static final int KEY_CAPTION = 2;
	private static final int KEY_PUBDATE = 3;
	private static final int KEY_TITLE = 4;
	private static final int KEY_DESCRIPTION = 5;
	private static final int KEY_LINK = 6;
	private static final int KEY_PHOTO = 7;
	private static final int KEY_COUNT = 8;
	private static final int KEY_VIDEO = 9;
	private static final int KEY_CNAME = 10;
	private static final int KEY_ENAME = 11;
	private static final int KEY_LANGUAGE = 12;
	private static final int KEY_MEDIA = 13;
	private static final int KEY_AUTO = 14;
	private static final int KEY_ICON = 15;
	private static final int KEY_TARGET = 16;
	private static final int KEY_CHANNEL = 17;
	private static final int KEY_GUID = 18;
	private static final int KEY_INFO_URL_CHI = 19;
	private static final int KEY_INFO_URL_ENG = 20;
	private static final int KEY_SUBTITLE = 21;
	private static final int KEY_SHOWTIME = 22;
	private static final int KEY_DURATION = 23;
	private static final int KEY_MESSAGE_C = 24;
	private static final int KEY_MESSAGE_E = 25;
	private static final int KEY_ENABLE = 26;

	/**
	 * Map being filled for the open item or program; it is null between them, which endElement
	 * uses to tell channel-level values from item fields.
	 */
	public HashMap<String, String> item;
	/**
	 * Finished item maps; with categorizeItem it is swapped for a new list at each closing cat, so
	 * it then holds only the items since the last category.
	 */
	public ArrayList<HashMap<String, String>> items;

	/**
	 * One category: its names from the cname and ename elements, and the item maps collected
	 * before its closing cat tag.
	 */
	public class ProgramCategory {
		public String c_name;
		public String e_name;
		ArrayList<HashMap<String, String>> programs;
	}
	/**
	 * Stays null until the first cat closes with categorizeItem set, so a null here means no
	 * category was read.
	 */
	public ArrayList<ProgramCategory> cats = null;
	public ProgramCategory cat;
	public boolean categorizeItem = false; 

	public String pubDate = null;
	public HashMap<String, String> misc = new HashMap<String, String>();
	/**
	 * Key of the element whose text is being collected; characters appends to currentString only
	 * while this is not KEY_NONE.
	 */
	private int currentKey = KEY_NONE;
	private String currentString;

	public RSSHandler() {
		items = new ArrayList<HashMap<String, String>>();
	}
	@Override
	public void startElement(String namespaceURI, String localName, String qName, Attributes atts) {
		// Elements are matched on localName; item and program both open a new map, and the key
		// chain below runs separately from that check.
		String key = localName.trim();
		if (key.equals("item")) {
			item = new HashMap<String, String>();
		} else if (key.equals("program")) {
			item = new HashMap<String, String>();
		}

		// cat starts a new category whose names are filled when its cname and ename close; any
		// element name not listed leaves currentKey unchanged.
		if (key.equals("cat")) {
			cat = new ProgramCategory();
		} else if (key.equals("id")) {
			currentKey = KEY_ID;
		} else if (key.equals("caption")) {
			currentKey = KEY_CAPTION;
		} else if (key.equals("pubDate")) {
			currentKey = KEY_PUBDATE;
		} else if (key.equals("title")) {
			currentKey = KEY_TITLE;
		} else if (key.equals("description")) {
			currentKey = KEY_DESCRIPTION;
		} else if (key.equals("link")) {
			currentKey = KEY_LINK;
		} else if (key.equals("photo")) {
			currentKey = KEY_PHOTO;
		} else if (key.equals("count")) {
			currentKey = KEY_COUNT;
		} else if (key.equals("video")) {
			currentKey = KEY_VIDEO;
		} else if (key.equals("duration")) {
			currentKey = KEY_DURATION;
		} else if (key.equals("cname")) {
			currentKey = KEY_CNAME;
		} else if (key.equals("ename")) {
			currentKey = KEY_ENAME;
		} else if (key.equals("language")) {
			currentKey = KEY_LANGUAGE;
		} else if (key.equals("media")) {
			currentKey = KEY_MEDIA;
		} else if (key.equals("auto")) {
			currentKey = KEY_AUTO;
		} else if (key.equals("icon")) {
			currentKey = KEY_ICON;
		} else if (key.equals("target")) {
			currentKey = KEY_TARGET;
		} else if (key.equals("channel")) {
			currentKey = KEY_CHANNEL;
		} else if (key.equals("guid")) {
			currentKey = KEY_GUID;
		} else if (key.equals("subtitle")) {
			currentKey = KEY_SUBTITLE;
		} else if (key.equals("showtime")) {
			currentKey = KEY_SHOWTIME;
		} else if (key.equals("info_url_chi")) {
			currentKey = KEY_INFO_URL_CHI;
		} else if (key.equals("info_url_eng")) {
			currentKey = KEY_INFO_URL_ENG;
		} else if (key.equals("message_c")) {
			currentKey = KEY_MESSAGE_C;
		} else if (key.equals("message_e")) {
			currentKey = KEY_MESSAGE_E;
		} else if (key.equals("enable")) {
			currentKey = KEY_ENABLE;
		}

		// Starts collecting afresh for the element just opened while a key is set.
		if (currentKey != KEY_NONE) {
			currentString = "";
		}
	}
	@Override
	public void endElement(String namespaceURI, String localName, String qName) throws SAXException {
		// The text is trimmed once here and stored under the key chosen in startElement.
		String chars = currentString.trim();
		// With no open item map, only pubDate, description, link, cname, ename, info_url_chi,
		// info_url_eng and subtitle are stored; text for any other key is dropped.
		if (item == null) {
			// outside an item: channel-level values and category names
			switch (currentKey) {
			case KEY_PUBDATE:
				pubDate = chars;
				break;
			case KEY_DESCRIPTION:
				misc.put("description", chars);
				break;
			case KEY_LINK:
				misc.put("link", chars);
				break;
			case KEY_CNAME:
				// Requires an open cat element, since cat is only set between its start and end
				// tags.
				cat.c_name = chars;
				break;
			case KEY_ENAME:
				cat.e_name = chars;
				break;
			case KEY_INFO_URL_CHI:
				misc.put("info_url_chi", chars);
				break;
			case KEY_INFO_URL_ENG:
				misc.put("info_url_eng", chars);
				break;
			case KEY_SUBTITLE:
				misc.put("subtitle", chars);
				break;
			}
		} else {
			// Inside an item each recognised key is stored under the element's own name, so a
			// later element of the same name overwrites the earlier value; cname, ename,
			// info_url_chi, info_url_eng and subtitle are not stored here.
			switch (currentKey) {
			case KEY_ID:
				item.put("id", chars);
				break;
			case KEY_CAPTION:
				item.put("caption", chars);
				break;
			case KEY_PUBDATE:
				item.put("pubDate", chars);
				break;
			case KEY_TITLE:
				item.put("title", chars);
				break;
			case KEY_DESCRIPTION:
				item.put("description", chars);
				break;
			case KEY_LINK:
				item.put("link", chars);
				break;
			case KEY_PHOTO:
				item.put("photo", chars);
				break;
			case KEY_COUNT:
				item.put("count", chars);
				break;
			case KEY_VIDEO:
				item.put("video", chars);
				break;
			case KEY_LANGUAGE:
				item.put("language", chars);
				break;
			case KEY_MEDIA:
				item.put("media", chars);
				break;
			case KEY_AUTO:
				item.put("auto", chars);
				break;
			case KEY_ICON:
				item.put("icon", chars);
				break;
			case KEY_TARGET:
				item.put("target", chars);
				break;
			case KEY_CHANNEL:
				item.put("channel", chars);
				break;
			case KEY_GUID:
				item.put("guid", chars);
				break;
			case KEY_SHOWTIME:
				item.put("showtime", chars);
				break;
			case KEY_DURATION:
				item.put("duration", chars);
				break;
			case KEY_MESSAGE_C:
				item.put("message_c", chars);
				break;
			case KEY_MESSAGE_E:
				item.put("message_e", chars);
				break;
			case KEY_ENABLE:
				item.put("enable", chars);
				break;
			}
		}

		// The key stays set after the store above and is reset to KEY_NONE only when the closing
		// tag is one of the recognised field names.
		String node = localName.trim();
		if (node.equals("item")) {
			// The map is appended even if it is empty; setting item to null sends later text back
			// to channel-level handling.
			items.add(item);
			item = null;
		} else if (node.equals("program")) {
			items.add(item);
			item = null;
		} else if (categorizeItem && node.equals("cat")) {
			if (cats == null) {
				cats = new ArrayList<ProgramCategory>();
			}
			// Hands the current list over without copying, then starts a new one so the next
			// category does not share it.
			cat.programs = items;
			items = new ArrayList<HashMap<String, String>>();
			cats.add(cat);
			cat = null;
		} else if (node.equals("id")) {
			currentKey = KEY_NONE;
		} else if (node.equals("caption")) {
			currentKey = KEY_NONE;
		} else if (node.equals("pubDate")) {
			currentKey = KEY_NONE;
		} else if (node.equals("title")) {
			currentKey = KEY_NONE;
		} else if (node.equals("description")) {
			currentKey = KEY_NONE;
		} else if (node.equals("link")) {
			currentKey = KEY_NONE;
		} else if (node.equals("photo")) {
			currentKey = KEY_NONE;
		} else if (node.equals("count")) {
			currentKey = KEY_NONE;
		} else if (node.equals("video")) {
			currentKey = KEY_NONE;
		} else if (node.equals("duration")) {
			currentKey = KEY_NONE;
		} else if (node.equals("cname")) {
			currentKey = KEY_NONE;
		} else if (node.equals("ename")) {
			currentKey = KEY_NONE;
		} else if (node.equals("language")) {
			currentKey = KEY_NONE;
		} else if (node.equals("media")) {
			currentKey = KEY_NONE;
		} else if (node.equals("auto")) {
			currentKey = KEY_NONE;
		} else if (node.equals("icon")) {
			currentKey = KEY_NONE;
		} else if (node.equals("target")) {
			currentKey = KEY_NONE;
		} else if (node.equals("channel")) {
			currentKey = KEY_NONE;
		} else if (node.equals("guid")) {
			currentKey = KEY_NONE;
		} else if (node.equals("info_url_chi")) {
			currentKey = KEY_NONE;
		} else if (node.equals("info_url_eng")) {
			currentKey = KEY_NONE;
		} else if (node.equals("subtitle")) {
			currentKey = KEY_NONE;
		} else if (node.equals("showtime")) {
			currentKey = KEY_NONE;
		} else if (node.equals("message_e")) {
			currentKey = KEY_NONE;
		} else if (node.equals("message_c")) {
			currentKey = KEY_NONE;
		} else if (node.equals("enable")) {
			currentKey = KEY_NONE;
		}
	}
	@Override
	public void characters(char[] ch, int start, int length) {
		// One element's text may arrive in several chunks, so each chunk is appended rather than
		// replacing the buffer.
		if (currentKey != KEY_NONE) {
			currentString += new String(ch).substring(start, start + length);
		}
	}

	// Turns off external entity resolution where the parser supports it.
	private static void disableExternalEntities(XMLReader reader) {
		// Each feature is set in its own try, so an unsupported first feature does not stop the
		// second from being set; if neither is supported, parsing goes ahead with the parser's
		// defaults.
		try {
			reader.setFeature("http://xml.org/sax/features/external-general-entities", false);
		} catch (SAXException e) {
			// feature not supported by this parser
		}
		try {
			reader.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
		} catch (SAXException e) {
			// feature not supported by this parser
		}
	}

	/**
	 * Parses a whole document held in memory with this object as the handler; results are read
	 * from the fields afterwards. Errors are only logged, so a failed parse keeps whatever was
	 * filled before the failure, and cats may stay null.
	 */
	public void parseString(String s) {
		SAXParserFactory factory = SAXParserFactory.newInstance();

		try {
			SAXParser saxParser = factory.newSAXParser();
			disableExternalEntities(saxParser.getXMLReader());
			saxParser.parse(new InputSource(new StringReader(s)), this);
		} catch (IOException e) {
			Log.e("RSSReader", e.toString());
		} catch (SAXException e) {
			Log.e("RSSReader", e.toString());
		} catch (ParserConfigurationException e) {
			Log.e("RSSReader", e.toString());
		}
	}

	/**
	 * Works like parseString but reads from the URL's stream on the calling thread; the stream is
	 * closed in finally even when parsing throws.
	 */
	public void parseURL(URL url) {
		SAXParserFactory factory = SAXParserFactory.newInstance();

		try {
			SAXParser saxParser = factory.newSAXParser();
			XMLReader xr = saxParser.getXMLReader();
			disableExternalEntities(xr);
			xr.setContentHandler(this);
			InputStream stream = url.openStream();
			try {
				xr.parse(new InputSource(stream));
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
}
