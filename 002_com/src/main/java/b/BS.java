/*
 * Loads a native bridge library and reports a version string to its callers. The version is read
 * from a properties resource on the class path on first use and kept in a volatile field. A
 * missing resource, a missing property or a read error all fall back to DEFAULT_BOOTSTRAP_VERSION.
 */
package b;

import a.SI;

import java.io.InputStream;
import java.net.URL;
import java.util.Properties;

public class BS {

	private static final String BOOTSTRAP_VERSION_FILE = "/META-INF/bootstrap-version.properties";
	private static final String BOOTSTRAP_VERSION_PROPERTY_NAME = "bootstrapVersion";
	private static final String DEFAULT_BOOTSTRAP_VERSION = "4.30.0";
	private static final String SI_CLASS_NAME = "a.SI";
	private static final String BRIDGE_LIBRARY_NAME = "TakipiBridge";


	/**
	 * Null until v() first runs; afterwards holds the loaded or default version.
	 */
	private static volatile String bootstrapVersion = null;

	/**
	 * Any Throwable, such as the error raised when the library cannot be found, is printed and
	 * swallowed, so callers continue without the library.
	 */
	public static void i() {
		try {
			System.loadLibrary(BRIDGE_LIBRARY_NAME);
		} catch (Throwable t) {
			t.printStackTrace();
		}
	}

	/**
	 * Both arguments are ignored; the result is always the SI class object.
	 */
	public static Class<?> l(String nativeVersion, String jarDir) {
		return SI.class;
	}

	public static void f() {
	}

	public static String v() {

		if (bootstrapVersion == null) {
			bootstrapVersion = loadVersion();
		}

		return bootstrapVersion;
	}

	private static String loadVersion() {

		URL url = BS.class.getResource(BOOTSTRAP_VERSION_FILE);

		if (url == null) {
			return DEFAULT_BOOTSTRAP_VERSION;
		}

		InputStream mis = null;

		try {
			mis = url.openStream();

			Properties properties = new Properties();

			properties.load(mis);

			String version = properties.getProperty(BOOTSTRAP_VERSION_PROPERTY_NAME);

			if (version == null) {
				return DEFAULT_BOOTSTRAP_VERSION;
			}

			return version.trim();
		} catch (Exception e) {
			System.err.println("Error reading BS version from " + url + " (" + e.getClass().getSimpleName() + ": "
					+ e.getMessage() + ")");

			return DEFAULT_BOOTSTRAP_VERSION;
		} finally {
			if (mis != null) {
				try {
					mis.close();
				} catch (Exception e) {
				}
			}
		}
	}
}
