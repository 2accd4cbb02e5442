/*
 * Host fix, not part of the app: Android's default SAX parser reports element local names
 * (namespace processing on), which the app's handlers match on; the JDK's default factory that
 * Robolectric falls back to does not. Chosen with -Djavax.xml.parsers.SAXParserFactory.
 */
package hk.brareto.fwRTHK01.host;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.SAXException;
import org.xml.sax.SAXNotRecognizedException;
import org.xml.sax.SAXNotSupportedException;

public class NamespaceAwareSaxParserFactory extends SAXParserFactory {
	private final SAXParserFactory factory = SAXParserFactory.newDefaultInstance();

	public NamespaceAwareSaxParserFactory() {
		factory.setNamespaceAware(true);
	}

	@Override
	public SAXParser newSAXParser() throws ParserConfigurationException, SAXException {
		return factory.newSAXParser();
	}

	@Override
	public void setFeature(String name, boolean value)
			throws ParserConfigurationException, SAXNotRecognizedException, SAXNotSupportedException {
		factory.setFeature(name, value);
	}

	@Override
	public boolean getFeature(String name)
			throws ParserConfigurationException, SAXNotRecognizedException, SAXNotSupportedException {
		return factory.getFeature(name);
	}
}
