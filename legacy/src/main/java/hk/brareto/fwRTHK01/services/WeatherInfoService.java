/*
 * Fetches four weather XML feeds in parallel and exposes the parsed values to bound clients
 * through public fields. refresh starts one AsyncTask per feed, and each task parses on a
 * background thread into its own fields with a SAX handler. Only that task's onPostExecute, which
 * AsyncTask runs on the main thread, copies the results into the service's fields, sets the task's
 * ready flag and calls readSuccessfully or readFailed. Clients get the service through
 * ListenBinder, call refresh, and read the fields after the success broadcast. reset clears the
 * flags so that the next success broadcast waits for a full round of four.
 */
package hk.brareto.fwRTHK01.services;

import android.app.Service;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Binder;
import android.os.IBinder;
import android.util.Log;

import hk.brareto.fwRTHK01.LocalizationEnforcer;
import hk.brareto.fwRTHK01.R;

import java.io.InputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.Timer;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.Attributes;
import org.xml.sax.InputSource;
import org.xml.sax.XMLReader;
import org.xml.sax.helpers.DefaultHandler;

/**
 * Bound service that downloads four weather feeds and publishes the parsed values in public
 * fields; SERVICE_READ_SUCCESS_NAME is broadcast only once all four have finished since the last
 * reset, and SERVICE_READ_ERROR_NAME for each feed that fails to download or parse.
 */
public class WeatherInfoService extends Service {

	@SuppressWarnings("unused")
	private ReadWarningAsyncTask readWarningAsyncTask;
	@SuppressWarnings("unused")
	private ReadForecastAsyncTask readForecastAsyncTask;
	@SuppressWarnings("unused")
	private ReadTemperatureAsyncTask readTemperatureAsyncTask;
	@SuppressWarnings("unused")
	private Read7DaysForecastAsyncTask read7DaysForecastAsyncTask;
	
	/**
	 * Counts onBind calls minus onUnbind calls; onUnbind stops the service when it falls back to
	 * zero.
	 */
	private int bindCount = 0;
	/**
	 * One flag per feed: ready1 warnings, ready2 temperature, ready3 forecast, ready4 seven-day
	 * forecast. Each is set only by its task's successful onPostExecute and cleared only by reset.
	 */
	private boolean ready1 = false;
	private boolean ready2 = false;
	private boolean ready3 = false;
	private boolean ready4 = false;
	
	/**
	 * Cancelled and set to null in onDestroy.
	 */
	private Timer timer = new Timer();
	
	private static final long UPDATE_INTERVAL = 5000;
	
	private static final String SERVICE_PREFIX = "hk.RTHK.fwRTHK01.services.weatherinfoservice.";
	/**
	 * Both action names share SERVICE_PREFIX, so receivers must filter on the full prefixed
	 * string.
	 */
	public static final String SERVICE_READ_SUCCESS_NAME = SERVICE_PREFIX+"SUCCESS";
	public static final String SERVICE_READ_ERROR_NAME = SERVICE_PREFIX+"ERROR";
	
	private static final String WEATHER_SEVEN_DAYS_FORECAST_URL = "http://feeds.broadcaster.example/onthego/xml/weather/SeveralDaysWeatherForecast_iso-8859-1.xml";
	private static final String WEATHER_WARNING_URL = "http://feeds.broadcaster.example/onthego/xml/weather/WeatherWarningSummary_iso-8859-1.xml";

	// Logging
	private static final String LOG_TAG = WeatherInfoService.class.getName();
	
	public static String WIDGET_UPDATE = "WEATHER_WIDGET_UPDATE";
	
	public void onCreate() { 
		Log.w(LOG_TAG, "Weather service created");
	}

	/**
	 * One entry of the seven-day forecast, built when a forecast URL element ends. maxTemp and
	 * minTemp are whatever the last Measure values were at that point.
	 */
	public class DayInfo {
		public int maxTemp;
		public int minTemp;
		public int icon;
		public int weekday;
		public String date;
	}
	
	/**
	 * A temperature reading for an area other than the one whose value goes to temperature.
	 */
	public class RegionInfo {
		public String name;
		public int temperature;
	}
	
	/**
	 * Each call increments bindCount and returns a new ListenBinder that hands out this service
	 * instance.
	 */
	public IBinder onBind(Intent arg0) {
		bindCount++;
		Log.d(LOG_TAG, "Bound PlaybackService, count "+bindCount);
		return new ListenBinder();
	}
	
	/**
	 * Returning false means the service does not ask for onRebind when clients bind again.
	 */
	public boolean onUnbind(Intent arg0) {
		bindCount--;
		Log.d(LOG_TAG, "Unbinding PlaybackService, count "+bindCount);
		if (bindCount == 0) {
			Log.w(LOG_TAG, "Will stop self");
			stopSelf();
		} else {
			Log.d(LOG_TAG, "Will not stop self");
		}
		return false;
	}

	/**
	 * Lets a client in the same process call refresh and read the public fields directly.
	 */
	public class ListenBinder extends Binder{
		public WeatherInfoService getService() {
			return WeatherInfoService.this;
		}
	}

	
	/**
	 * Synchronized so that two concurrent calls cannot interleave the cancel-and-replace steps.
	 * Cancelling the old task first matters: AsyncTask calls onCancelled instead of onPostExecute
	 * for a cancelled task, so stale results from a slower earlier run cannot overwrite newer
	 * ones. The four tasks finish in any order.
	 */
	public synchronized void refresh() {
		LocalizationEnforcer.start(this, getResources());

		// Cancellation with interruption may stop a download midway; the old task then publishes
		// nothing.
		if (readWarningAsyncTask != null) {
			readWarningAsyncTask.cancel(true);
		}
		readWarningAsyncTask = new ReadWarningAsyncTask();
		readWarningAsyncTask.execute(WEATHER_WARNING_URL);
		
		if (readForecastAsyncTask != null) {
			readForecastAsyncTask.cancel(true);
		}
		readForecastAsyncTask = new ReadForecastAsyncTask();
		readForecastAsyncTask.execute(this.getString(R.string.WEATHER_FORECAST_URL));

		if (readTemperatureAsyncTask != null) {
			readTemperatureAsyncTask.cancel(true);
		}
		readTemperatureAsyncTask = new ReadTemperatureAsyncTask();
		readTemperatureAsyncTask.execute(this.getString(R.string.WEATHER_TEMP_URL));

		if (read7DaysForecastAsyncTask != null) {
			read7DaysForecastAsyncTask.cancel(true);
		}
		read7DaysForecastAsyncTask = new Read7DaysForecastAsyncTask();
		read7DaysForecastAsyncTask.execute(WEATHER_SEVEN_DAYS_FORECAST_URL);
	}
	
	/**
	 * Without this, the flags stay true after the first complete round, so every later successful
	 * task broadcasts success on its own. For example, a second refresh would then produce up to
	 * four success broadcasts.
	 */
	public void reset() {
		ready1 = ready2 = ready3 = ready4 = false;
	}
	
	/**
	 * True only when all four feeds have succeeded at least once since the last reset.
	 */
	public boolean isDataReady() {
		return ready1 && ready2 && ready3 && ready4;
	}
	
	/**
	 * Called after each successful task but broadcasts only when isDataReady holds. The broadcast
	 * is sent through the application context.
	 */
	protected void readSuccessfully() {
		if (isDataReady()) {
			Intent broadcast = new Intent(SERVICE_READ_SUCCESS_NAME);
			getApplicationContext().sendBroadcast (broadcast);
		}
	}
	
	/**
	 * Called from an onPostExecute whose download or parse failed; that task's earlier values and
	 * ready flag stay as they were.
	 */
	protected void readFailed() {
		getApplicationContext().sendBroadcast(new Intent(SERVICE_READ_ERROR_NAME));
	}
	
	/**
	 * Cancels any outstanding task so that no onPostExecute runs against a destroyed service.
	 */
	public void onDestroy() { 
		super.onDestroy();
		Log.w(LOG_TAG, "Service exiting");
		if (timer != null) {
			timer.cancel();
		}
		timer = null;
		
		if (readWarningAsyncTask != null) {
			readWarningAsyncTask.cancel(true);
		}
		if (readForecastAsyncTask != null) {
			readForecastAsyncTask.cancel(true);
		}
		if (readTemperatureAsyncTask != null) {
			readTemperatureAsyncTask.cancel(true);
		}
		if (read7DaysForecastAsyncTask != null) {
			read7DaysForecastAsyncTask.cancel(true);
		}
	}
	
	
	/**
	 * Public state written only from onPostExecute on the main thread. Readers on other threads
	 * get no synchronization.
	 */
	public int icon;
	public String weatherDescription;
	public int temperature;
	public int humanity;
	public String outlook;
	/**
	 * Each successful task assigns a new list rather than clearing this one, so a caller holding
	 * the previous list keeps its old contents.
	 */
	public ArrayList<Integer> warningIcons = new ArrayList<Integer>();
	
	public ArrayList<RegionInfo> regionInfos = new ArrayList<RegionInfo>();
	
	public ArrayList<DayInfo> dayInfos = new ArrayList<DayInfo>();
	
	
	public String timestamp1;
	public String timestamp2;
	public String timestamp3;
	
	public double ultraVioletValue;
	public String ultraVioletString;
	
	// this function assumes English warning signal names
	public int signalIndexFromString(String name, String type) {
		// Matching on both arguments ignores case, and any name or type not listed gives 0. For
		// example, ("rainstorm warning signal", "Amber") gives 10. A tropical cyclone name with an
		// unlisted type also gives 0, whereas any unlisted rainstorm type gives 11 and any
		// non-Yellow fire danger type gives 18. A null name throws a NullPointerException.
		int warningIcon = 0;
		if (name.equalsIgnoreCase("Tropical Cyclone Warning Signal") ||
				name.equalsIgnoreCase("Pre-8 Tropical Cyclone Special Announcement")) {
			// Tropical cyclone
			if (type.equalsIgnoreCase("1")) {
				warningIcon = 1;
			} else if (type.equalsIgnoreCase("3")) {
				warningIcon = 2;
			} else if (type.equalsIgnoreCase("8NE")) {
				warningIcon = 3;
			} else if (type.equalsIgnoreCase("8NW")) {
				warningIcon = 4;
			} else if (type.equalsIgnoreCase("8SE")) {
				warningIcon = 5;
			} else if (type.equalsIgnoreCase("8SW")) {
				warningIcon = 6;
			} else if (type.equalsIgnoreCase("9")) {
				warningIcon = 7;
			} else if (type.equalsIgnoreCase("10")) {
				warningIcon = 8;
			}
		} else if (name.equalsIgnoreCase("Rainstorm Warning Signal")) {
			if (type.equalsIgnoreCase("Amber")) {
				warningIcon = 10;
			} else if (type.equalsIgnoreCase("Red")) {
				warningIcon = 9;
			} else {
				warningIcon = 11;
			}
		} else if (name.equalsIgnoreCase("Special Announcement On Flooding In Northern New Territories")) {
			warningIcon = 13;
		} else if (name.equalsIgnoreCase("Strong Monsoon Signal")) {
			warningIcon = 15;
		} else if (name.equalsIgnoreCase("Landslip Warning")) {
			warningIcon = 14;
		} else if (name.equalsIgnoreCase("Thunderstorm Warning")) {
			warningIcon = 12;
		} else if (name.equalsIgnoreCase("Fire Danger Warning")) {
			if (type.equalsIgnoreCase("Yellow")) {
				warningIcon = 17;
			} else {
				warningIcon = 18;
			}
		} else if (name.equalsIgnoreCase("Very Hot Weather Warning")) {
			warningIcon = 20;
		} else if (name.equalsIgnoreCase("Cold Weather Warning")) {
			warningIcon = 19;
		} else if (name.equalsIgnoreCase("Frost Warning")) {
			warningIcon = 16;
		} else if (name.equalsIgnoreCase("Tsunami Warning")) {
			warningIcon = 21;
		}
		return warningIcon;
	}
	
	/**
	 * Returns the first warning code in 1–11 or equal to 20, in list order, and otherwise the
	 * forecast icon. For example, [12, 3] skips 12 and returns 3, while [12] returns icon.
	 */
	public int weatherIcon() {
		if (warningIcons.size() > 0) {
			for (Integer i : warningIcons) {
				if ((i>=1 && i<=8) || (i>=9 && i<=11) || i==20) {
					return i;
				}
			}
		} 
		return icon;
	}
	
	
	/**
	 * Takes the two characters just before ".png" as the number. For "a/pic62.png" (length 11),
	 * substring(5, 7) is "62", giving 62. Non-digits there throw NumberFormatException, which
	 * fails the calling task, and a URL not ending in ".png" gives 0.
	 */
	protected int codeFromURL(String url) {
		if (url.endsWith(".png")) {
			return Integer.parseInt(url.substring(
					url.length()-6, url.length()-4));
		}
		return 0;
	}

	
	
	
	/**
	 * Tells the SAX handlers which element's text the next characters callback belongs to;
	 * kInvalidKey means the text is ignored.
	 */
	private enum KeyType {
		kInvalidKey,
		kMeasure,
		kBulletinTime,
		kStartTime,
		kStartTimeWeekday,
		kURL,
		kArea,
		kWeatherDescription,
		kOutlook,
		kIndex,
		kIntensity,
		kType,
		kName,
		kInforce
	};
	
	
	
	/**
	 * Collects the codes of in-force warnings into tWarningIcons during parsing and publishes them
	 * as warningIcons only on success.
	 */
	private class ReadWarningAsyncTask extends AsyncTask<String, Integer, Integer> {

		private ArrayList<Integer> tWarningIcons = new ArrayList<Integer>();
		
		protected Integer doInBackground(String... arg0) {
			try {
				URL xmlURL = new URL(arg0[0]);

				SAXParserFactory saxFactory = SAXParserFactory.newInstance();
				SAXParser saxParser = saxFactory.newSAXParser();
				XMLReader xmlReader = saxParser.getXMLReader();
				// do not resolve external entities from the downloaded document
				xmlReader.setFeature("http://xml.org/sax/features/external-general-entities", false);
				xmlReader.setFeature("http://xml.org/sax/features/external-parameter-entities", false);

				xmlReader.setContentHandler(handler);
				InputStream stream = xmlURL.openStream();
				try {
					xmlReader.parse(new InputSource(stream));
				} finally {
					stream.close();
				}
				
			} catch (Exception e) {
				Log.e("ReadWarningAsyncTask", "XML Read error", e);
				return 1;
			}
			// A failed download or parse returns 1 above, and onPostExecute then keeps the old data.
			return 0;
		}
		
		protected void onPostExecute(Integer result) {
			if (result != 0) {
				readFailed();
				return;
			}
			// A successful parse with no in-force warnings publishes an empty list.
			warningIcons = tWarningIcons;

			ready1 = true;
			readSuccessfully();
		}
		
		protected void onCancelled() {
		}

		/**
		 * Relies on each warning's Name and Type arriving before its InForce. name and type are
		 * never cleared, so a warning lacking either reuses the previous warning's value.
		 */
		private DefaultHandler handler = new DefaultHandler() {

			private String name;
			private String type;
			private KeyType currentKey = KeyType.kInvalidKey;
			
			public void startElement(String namespaceURL, String localName,
					String qualitifiedName, Attributes attributes) {
				String s = localName.trim();
				
				if (s.equals("Name")) {
					currentKey = KeyType.kName;
				} else if (s.equals("Type")) {
					currentKey = KeyType.kType;
				} else if (s.equals("InForce")) {
					currentKey = KeyType.kInforce;
				}
			}

			public void characters(char[] ch, int start, int length) {
				// Copies the whole buffer and then cuts out the delivered range.
				String s = new String(ch).substring(start, start + length);
				
				if (currentKey == KeyType.kName) {
					name = s;
				} 
				if (currentKey == KeyType.kType) {
					type = s;
				} else if (currentKey == KeyType.kInforce) {
					// Non-numeric InForce text throws, which ends the parse and makes the whole
					// task fail. A zero value adds nothing, and codes of 0 are dropped.
					if (Integer.parseInt(s) != 0) {
						int signal = signalIndexFromString(name, type);
						if (signal > 0) {
							tWarningIcons.add(signal);
						}
					}
				}
				// Resetting after every callback keeps only the first chunk of text for each
				// element.
				currentKey = KeyType.kInvalidKey;
			}
		};
		

	}
	
	/**
	 * Parses the current forecast: icon code from URL, description, outlook and bulletin time.
	 * These are published together as icon, weatherDescription, outlook and timestamp2.
	 */
	private class ReadForecastAsyncTask extends AsyncTask<String, Integer, Integer> {

		private int tIcon;
		private String tWeatherDescription;
		private String tOutlook;
		private String tTimestamp;
		
		
		protected Integer doInBackground(String... arg0) {

			try {
				URL xmlURL = new URL(arg0[0]);

				SAXParserFactory saxFactory = SAXParserFactory.newInstance();
				SAXParser saxParser = saxFactory.newSAXParser();
				XMLReader xmlReader = saxParser.getXMLReader();
				// do not resolve external entities from the downloaded document
				xmlReader.setFeature("http://xml.org/sax/features/external-general-entities", false);
				xmlReader.setFeature("http://xml.org/sax/features/external-parameter-entities", false);

				xmlReader.setContentHandler(handler);
				InputStream stream = xmlURL.openStream();
				try {
					xmlReader.parse(new InputSource(stream));
				} finally {
					stream.close();
				}
				
			} catch (Exception e) {
				Log.e("ReadForecastAsyncTask", "XML read error", e);
				return 1;
			}

			return 0;
		}
		
		protected void onPostExecute(Integer result) {
			if (result != 0) {
				readFailed();
				return;
			}
			// If the feed had no WeatherDescription or Outlook element, null is published for that
			// field.
			icon = tIcon;
			weatherDescription = tWeatherDescription;
			timestamp2 = tTimestamp;
			outlook = tOutlook;
			
			ready3 = true;

			readSuccessfully();
		}
		
		protected void onCancelled() {
		}
		
		/**
		 * Unlike the warning handler, this one resets the key in endElement, which lets
		 * description and outlook text span several characters calls.
		 */
		private DefaultHandler handler = new DefaultHandler() {

			private KeyType currentKey = KeyType.kInvalidKey;
			
			public void startElement(String namespaceURL, String localName,
					String qualitifiedName, Attributes attributes) {
				String s = localName.trim();
				
				if (s.equals("WeatherDescription")) {
					currentKey = KeyType.kWeatherDescription;
					// Starting from an empty string stops += from producing "null" followed by the
					// text.
					tWeatherDescription = "";
				} else if (s.equals("Outlook")) {
					currentKey = KeyType.kOutlook;
					tOutlook = "";
				} else if (s.equals("URL")) {
					currentKey = KeyType.kURL;
				} else if (s.equals("BulletinTime")) {
					currentKey = KeyType.kBulletinTime;
				}
				
			}

			public void endElement(String namespaceURL, String localName,
					String qualitifiedName) {
				// Ends every element's key, so text between elements is never appended to the
				// description or outlook.
				currentKey = KeyType.kInvalidKey;
			}

			public void characters(char[] ch, int start, int length) {
				String s = new String(ch).substring(start, start + length);
				
				// The parser may deliver a description or outlook in several chunks, so these
				// collect every chunk until the element ends.
				if (currentKey == KeyType.kWeatherDescription) {
					tWeatherDescription += s;
					return;
				} else if (currentKey == KeyType.kOutlook) {
					tOutlook += s;
					return;
				} else if (currentKey == KeyType.kURL) {
					// Only the first chunk is read, since the key is reset below.
					tIcon = codeFromURL(s);
				} else if (currentKey == KeyType.kBulletinTime) {
					tTimestamp = s;
				}
				
				currentKey = KeyType.kInvalidKey;
			}
		};
		

	}

	/**
	 * Parses current readings: the temperature and humidity of one named area, the ultraviolet
	 * index and intensity, per-area temperatures, and the bulletin time.
	 */
	private class ReadTemperatureAsyncTask extends AsyncTask<String, Integer, Integer> {

		private int tTemperature;
		private int tHumanity;
		private String tTimestamp;
		private double tUltraVioletValue = 0;
		private String tUltraVioletString = "";
		private ArrayList<RegionInfo> tRegionInfos = new ArrayList<RegionInfo>();
		
		protected Integer doInBackground(String... arg0) {
			try {
				URL xmlURL = new URL(arg0[0]);

				SAXParserFactory saxFactory = SAXParserFactory.newInstance();
				SAXParser saxParser = saxFactory.newSAXParser();
				XMLReader xmlReader = saxParser.getXMLReader();
				// do not resolve external entities from the downloaded document
				xmlReader.setFeature("http://xml.org/sax/features/external-general-entities", false);
				xmlReader.setFeature("http://xml.org/sax/features/external-parameter-entities", false);

				xmlReader.setContentHandler(handler);
				InputStream stream = xmlURL.openStream();
				try {
					xmlReader.parse(new InputSource(stream));
				} finally {
					stream.close();
				}
				
			} catch (Exception e) {
				Log.e("ReadTemperatureAsyncTask", "XML Read error", e);
				return 1;
			}
			return 0;
		}
		
		protected void onPostExecute(Integer result) {
			if (result != 0) {
				readFailed();
				return;
			}
			temperature = tTemperature;
			humanity = tHumanity;
			timestamp1 = tTimestamp;
			
			ultraVioletValue = tUltraVioletValue;
			ultraVioletString = tUltraVioletString;
			
			regionInfos = tRegionInfos;
			
			ready2 = true;

			readSuccessfully();
		}
		
		protected void onCancelled() {
		}
		
		private DefaultHandler handler = new DefaultHandler() {

			// 0 is temperature, 1 is relative humanity, 2 is ultraviolet
			private int valueType = -1;
			private String currentArea;
			private KeyType currentKey = KeyType.kInvalidKey;

			public void startElement(String namespaceURL, String localName,
					String qualitifiedName, Attributes attributes) {
				String s = localName.trim();
				
				// Section elements set valueType, which decides below how a later Measure, Index
				// or Intensity value is used. WeatherReport resets it so that values outside a
				// known section are ignored.
				if (s.equals("TemperatureInformation")) {
					valueType = 0;
				} else if (s.equals("RelativeHumidityInformation")) {
					valueType = 1;
				} else if (s.equals("UltravioletInformation")) {
					valueType = 2;
				} else if (s.equals("WeatherReport")) {
					valueType = -1;
				} else if (s.equals("Area")) {
					currentKey = KeyType.kArea;
				} else if (s.equals("Measure")) {
					currentKey = KeyType.kMeasure;
				} else if (s.equals("BulletinTime")) {
					currentKey = KeyType.kBulletinTime;
				} else if (s.equals("Index")) {
					currentKey = KeyType.kIndex;
				} else if (s.equals("Intensity")) {
					currentKey = KeyType.kIntensity;
				}
			}

			public void characters(char[] ch, int start, int length) {
				String s = new String(ch).substring(start, start + length);
				
				// currentArea keeps the last Area seen, so each Measure is attributed to the Area
				// element before it. A Measure before any Area throws NullPointerException and
				// fails the task.
				if (currentKey == KeyType.kArea) {
					currentArea = s;
				} else if (currentKey == KeyType.kBulletinTime) {
					tTimestamp = s;
				} else if (currentKey == KeyType.kIndex) {
					if (valueType==2) {
						tUltraVioletValue = Double.parseDouble(s);
					}
				} else if (currentKey == KeyType.kIntensity) {
					if (valueType==2) {
						tUltraVioletString = s;
					}
				} else if (currentKey == KeyType.kMeasure) {
					if (valueType == 1) {
						// The area name must match exactly, in either of the two spellings. Any
						// other area's humidity is dropped.
						if (currentArea.equals("HONG KONG OBSERVATORY") || 
								currentArea.equals("天文台")) {
							tHumanity = Integer.parseInt(s);
						}
					} else if (valueType == 0) {
						if (currentArea.equals("HONG KONG OBSERVATORY") || 
								currentArea.equals("天文台")) {
							tTemperature = Integer.parseInt(s);
						} else {
							// For example, a temperature Measure of "28" for any other area adds a
							// RegionInfo with that area name and 28. A repeated area adds a second
							// entry.
							RegionInfo r = new RegionInfo();
							r.name = currentArea;
							r.temperature = Integer.parseInt(s);
							tRegionInfos.add(r);
						}
					}
				}
				
				// As in the other handlers, only the first text chunk of each element is read.
				currentKey = KeyType.kInvalidKey;
			}
		};
		

	}
	
	/**
	 * Builds one DayInfo per forecast day and publishes the list as dayInfos with the bulletin
	 * time as timestamp3.
	 */
	private class Read7DaysForecastAsyncTask extends AsyncTask<String, Integer, Integer> {
		
		/**
		 * 1 when the last Type was "N", 2 for "X" and 0 otherwise; it picks whether a temperature
		 * Measure goes to minTemp or maxTemp.
		 */
		private int type;
		private int maxTemp;
		private int minTemp;
		private String tTimestamp;
		private String startTime;
		private String startTimeWeekday;

		private ArrayList<DayInfo> tDayInfos = new ArrayList<DayInfo>();
		
		protected Integer doInBackground(String... arg0) {
			
			try {
				URL xmlURL = new URL(arg0[0]);
				
				SAXParserFactory saxFactory = SAXParserFactory.newInstance();
				SAXParser saxParser = saxFactory.newSAXParser();
				XMLReader xmlReader = saxParser.getXMLReader();
				// do not resolve external entities from the downloaded document
				xmlReader.setFeature("http://xml.org/sax/features/external-general-entities", false);
				xmlReader.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
				
				xmlReader.setContentHandler(handler);
				InputStream stream = xmlURL.openStream();
				try {
					xmlReader.parse(new InputSource(stream));
				} finally {
					stream.close();
				}
				
			} catch (Exception e) {
				Log.e("Read7DaysForecastAsyncTask", "XML Read error", e);
				return 1;
			}
			return 0;
		}
		
		protected void onPostExecute(Integer result) {
			if (result != 0) {
				readFailed();
				return;
			}
			dayInfos = tDayInfos;
			timestamp3 = tTimestamp;
			
			ready4 = true;

			readSuccessfully();
		}
		
		protected void onCancelled() {
		}
		
		private DefaultHandler handler = new DefaultHandler() {
			
			// 0 is temperature, 1 is relative humanity, 2 is ultraviolet
			private int valueType;
			private KeyType currentKey = KeyType.kInvalidKey;
			private String currentString;
			
			public void startElement(String namespaceURL, String localName,
					String qualitifiedName, Attributes attributes) {
				String s = localName.trim();
				
				if (s.equals("TemperatureInformation")) {
					valueType = 0;
				} else if (s.equals("RelativeHumidityInformation")) {
					valueType = 1;
				} else if (s.equals("UltravioletInformation")) {
					valueType = 2;
				} else if (s.equals("Type")) {
					currentKey = KeyType.kType;
				} else if (s.equals("StartTime")) {
					currentKey = KeyType.kStartTime;
				} else if (s.equals("StartTimeWeekday")) {
					currentKey = KeyType.kStartTimeWeekday;
				} else if (s.equals("URL")) {
					currentKey = KeyType.kURL;
				} else if (s.equals("Measure")) {
					currentKey = KeyType.kMeasure;
				} else if (s.equals("BulletinTime")) {
					currentKey = KeyType.kBulletinTime;
				} 
				// The buffer restarts at each keyed element, so text is gathered across all
				// characters calls until that element ends.
				if (currentKey != KeyType.kInvalidKey) {
					currentString = "";
				}
			}

			public void endElement(String namespaceURL,
					String localName,
					String qualitifiedName)
			{
				// For an element with no text, currentString is still the empty string set in
				// startElement.
				String s = currentString;

				if (currentKey == KeyType.kBulletinTime) {
					tTimestamp  = s;
				} else if (currentKey == KeyType.kType) {
					if (s.equals("N")) {
						type = 1;
					} else if (s.equals("X")) {
						type = 2;
					} else {
						type = 0;
					}
				} else if (currentKey == KeyType.kStartTime) {
					startTime = s;
				} else if (currentKey == KeyType.kStartTimeWeekday) {
					startTimeWeekday = s;
				} else if (currentKey == KeyType.kMeasure) {
					// Measures outside TemperatureInformation, or with type 0, are ignored.
					if (valueType == 0) {
						if (type == 1) {
							minTemp = Integer.parseInt(s);
						} else if (type == 2) {
							maxTemp = Integer.parseInt(s);
						}
					}
				} else if (currentKey == KeyType.kURL) {
					// A day is recorded when its URL element ends, taking the latest min, max,
					// start time and weekday. Those must precede URL within each day, and any that
					// are missing carry over from the previous day.
					DayInfo r = new DayInfo();
					r.maxTemp = maxTemp;
					r.minTemp = minTemp;
					r.icon = codeFromURL(s);
					// A missing or non-numeric weekday throws here and fails the whole task.
					r.weekday = Integer.parseInt(startTimeWeekday);
					r.date = startTime;
					tDayInfos.add(r);
				}
				
				currentKey = KeyType.kInvalidKey;
			}

			public void characters(char[] ch, int start, int length) {
				
				// Text outside keyed elements, including whitespace between them, is discarded.
				if (currentKey != KeyType.kInvalidKey) {
					String s = new String(ch).substring(start, start + length);
					currentString += s;
				}
			}
		
		};

	};

}
