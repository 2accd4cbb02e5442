package hk.brareto.fwRTHK01;

import android.text.format.Time;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Display forms of the feeds' dates, and the test for the programme on air, all in Hong Kong
 * time. A date no format reads is shown as it came.
 */
public class RTHKHelper {
	private static final TimeZone HONG_KONG = TimeZone.getTimeZone("Hongkong");

	// RSS pubDate (RFC 822) first, then the plain forms; a date without a zone is Hong Kong time
	private static final String[] INPUT_FORMATS = {
		"EEE, d MMM yyyy HH:mm:ss Z",
		"EEE, d MMM yyyy HH:mm Z",
		"d MMM yyyy HH:mm:ss Z",
		"yyyy-MM-dd HH:mm:ss",
		"yyyy-MM-dd HH:mm",
		"yyyy-MM-dd",
		"yyyyMMddHHmm",
	};

	// A slot such as "06:00-10:00"
	private static final Pattern SLOT = Pattern.compile("(\\d{1,2}):(\\d{2})\\D+(\\d{1,2}):(\\d{2})");

	private static String reformat(String time, String pattern, Locale locale) {
		if (time == null)
			return "";
		for (String input : INPUT_FORMATS) {
			SimpleDateFormat parser = new SimpleDateFormat(input, Locale.US);
			parser.setTimeZone(HONG_KONG);
			try {
				Date date = parser.parse(time.trim());
				SimpleDateFormat output = new SimpleDateFormat(pattern, locale);
				output.setTimeZone(HONG_KONG);
				return output.format(date);
			} catch (ParseException e) {
			}
		}
		return time;
	}

	public static String reformatTimeString(String time) {
		return reformat(time, "yyyy-MM-dd HH:mm", Locale.US);
	}

	public static String reformatTimeStringForPodcast(String time) {
		return reformat(time, "yyyy-MM-dd", Locale.US);
	}

	public static String reformatTimeStringForWeatherTimeStamp(String time, boolean isEnglish) {
		if (isEnglish)
			return reformat(time, "d MMM yyyy HH:mm", Locale.ENGLISH);
		return reformat(time, "yyyy年M月d日 HH:mm", Locale.TRADITIONAL_CHINESE);
	}

	public static String localizedUVIntensity(String intensity) {
		String word = intensity.trim().toLowerCase(Locale.US);
		if (word.equals("low"))
			return "低";
		if (word.equals("moderate"))
			return "中";
		if (word.equals("high"))
			return "高";
		if (word.equals("very high"))
			return "甚高";
		if (word.equals("extreme"))
			return "極高";
		return intensity;
	}

	/**
	 * A slot that ends at or before its start runs past midnight: "23:00-01:00" holds both 23:30
	 * and 00:30.
	 */
	public static boolean isWithinTime(String showtime, Time now) {
		if (showtime == null || now == null)
			return false;
		Matcher matcher = SLOT.matcher(showtime);
		if (!matcher.find())
			return false;
		int start = Integer.parseInt(matcher.group(1)) * 60 + Integer.parseInt(matcher.group(2));
		int end = Integer.parseInt(matcher.group(3)) * 60 + Integer.parseInt(matcher.group(4));
		int minute = now.hour * 60 + now.minute;
		if (end <= start)
			return minute >= start || minute < end;
		return minute >= start && minute < end;
	}
}
