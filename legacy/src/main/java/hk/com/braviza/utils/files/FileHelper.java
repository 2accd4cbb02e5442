package hk.com.braviza.utils.files;

public class FileHelper {
	/**
	 * The last path segment, without query or fragment: "http://host/a/b.mp3?x=1" gives "b.mp3".
	 */
	public static String filenameFromPath(String path) {
		if (path == null)
			return null;
		int end = path.length();
		int query = path.indexOf('?');
		if (query >= 0)
			end = query;
		int fragment = path.indexOf('#');
		if (fragment >= 0 && fragment < end)
			end = fragment;
		String rest = path.substring(0, end);
		return rest.substring(rest.lastIndexOf('/') + 1);
	}
}
