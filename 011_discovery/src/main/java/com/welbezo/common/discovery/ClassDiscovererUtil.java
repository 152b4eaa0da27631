/*
 * Finds where classes live on disk and reads class headers. getResourceForClass turns a class's
 * own resource URL into a class file or its enclosing jar, and getClassBytes falls back on it when
 * the system class loader cannot supply the bytes. The public getClassInformation overloads wrap a
 * file or byte array in a stream. The private overload parses the constant pool only far enough to
 * recover the access flags, class name, superclass and interfaces, giving null instead of
 * throwing.
 */
package com.welbezo.common.discovery;

import com.welbezo.common.util.IOUtil;
import com.welbezo.common.util.JavaUtil;
import com.welbezo.common.util.OSUtil;
import com.welbezo.common.util.hash.UniversalBase64;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collection;
import java.util.zip.Deflater;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ClassDiscovererUtil {

	private static final Logger logger = LoggerFactory.getLogger(ClassDiscovererUtil.class);

	/**
	 * On Windows the drive letter follows "file:/" directly, so the prefix is dropped; elsewhere
	 * the leading slash of the absolute path must stay.
	 */
	private static final String replaceToChar = (OSUtil.getOsFamily().isWindows()) ? "" : "/";

	public static File getResourceForClass(Class<?> c) {
		String resourcePath = getResourceName(c);
		if (resourcePath == null) {
			return null;
		} else {
			// For example "file:/home/u/a/B.class" becomes "/home/u/a/B.class" off Windows, and
			// "file:/C:/a/B.class" becomes "C:/a/B.class" on Windows.
			if (resourcePath.startsWith("file:/") && JavaUtil.isClassResourceName(resourcePath)) {
				String filePath = resourcePath.replace("file:/", replaceToChar);
				return new File(filePath);
			} else if (resourcePath.startsWith("jar:file:/")) {
				// In "jar:file:/lib/x.jar!/a/B.class" the text before '!' names the jar, so the
				// result is /lib/x.jar (off Windows), not the class inside it.
				int exclamationIndex = resourcePath.indexOf((int) '!');
				if (exclamationIndex != -1) {
					String jarPath = resourcePath.substring(0, exclamationIndex).replace("jar:file:/", replaceToChar);
					return new File(jarPath);
				} else {
					return null;
				}
			} else {
				return null;
			}
		}
	}

	/**
	 * Nested classes map naturally, "a.B$C" to "a/B$C.class"; only the "%20" escape is undone,
	 * other percent-escapes stay in the string.
	 */
	private static String getResourceName(Class<?> c) {
		String className = c.getName().replace('.', '/');
		URL url = c.getResource("/" + className + ".class");
		if (url != null) {
			return url.toString().replace("%20", " ");
		} else {
			return null;
		}
	}

	/**
	 * Throws ClassDiscovererUtilException when there is no context loader, no resource, or the
	 * URL's file part does not exist.
	 */
	public static File getPackageDirectory(String packageName) {
		ClassLoader classLoader = Thread.currentThread().getContextClassLoader();
		if (classLoader == null) {
			throw new ClassDiscovererUtilException();
		}
		URL packageResource =
			classLoader.getResource(packageName.replace(".", "/"));
		if (packageResource != null) {
			File result = new File(packageResource.getFile());
			if (result.exists()) {
				return result;
			} else {
				throw new ClassDiscovererUtilException();
			}
		} else {
			throw new ClassDiscovererUtilException();
		}
	}
	
	public static Collection<File> getClasspathFiles() {
		Collection<File> result = new ArrayList<File>();
		String classpath = System.getProperties().getProperty("java.class.path");
		// Entries are split on the platform path separator. Any entry that does not exist aborts the whole call.
		String[] paths = classpath.split(File.pathSeparator);
		for (String path : paths) {
			File pathFile = new File(path);
			if (pathFile.exists()) {
				result.add(pathFile);
			} else {
				throw new ClassDiscovererUtilException();
			}
		}
		return result;
	}
	
	public static ClassHeaderInformation getClassInformation(File classFile) {
		try {
			return getClassInformation(new FileInputStream(classFile));
		} catch (Exception e) {
			return null;
		}
	}
	
	public static ClassHeaderInformation getClassInformation(byte[] classBytes) {
		try {
			return getClassInformation(new ByteArrayInputStream(classBytes));
		} catch (Exception e) {
			return null;
		}
	}
	
	private static ClassHeaderInformation getClassInformation(InputStream inStream) {
		ClassHeaderInformation headerInformation = null;
		DataInputStream data = null;
		try {
			data = new DataInputStream(inStream);

			data.readLong(); // ignore magic numbers and minor/major versions

			// The stored count is one more than the number of entries because pool indexes start
			// at 1, so pool index n lands at array slot n-1.
			int constantsCount = (data.readShort() & 0x0000FFFF) - 1;

			int[] classes = new int[constantsCount];
			String[] strings = new String[constantsCount];

			for (int i = 0; i < constantsCount; i++) {
				int type = data.read();
				// Tag 7 keeps the pool index of its name and tag 1 keeps the decoded string; other
				// tags are skipped by their fixed length, and any unmatched tag is consumed as
				// four bytes.
				if (type == 7) {
					classes[i] = (data.readShort() & 0x0000FFFF);
				} else if (type == 1) {
					strings[i] = data.readUTF();
				} else if (type == 5 || type == 6) {// 9 byte
					// Eight-byte constants occupy two pool slots, so the extra increment keeps
					// later indexes aligned.
					data.readLong();
					i++;
				} else if (type == 8 || type == 16) {// 3 byte
					data.readShort();
				} else if (type == 15) {
					data.read();
					data.readShort();
				} else if (type == 17 || type == 18) {
					data.readShort();
					data.readShort();
				} else if (type == 19 || type == 20) {
					data.readShort();
				} else {// 5 byte
					data.readInt();
				}
			}

			int access = data.readShort();
			int classLoc = (data.readShort() & 0x0000FFFF) - 1;
			// Two-step lookup: this-class index 5 gives classes[4]; if that holds name index 3,
			// the name is strings[2], in slash form such as "a/b/C".
			String className = strings[classes[classLoc] - 1];

			if (className == null) {
				logClassBytes(data);

				return headerInformation;
			}

			int superClassLoc = (data.readShort() & 0x0000FFFF) - 1;
			// A superclass index of 0 becomes -1 here and yields an empty name.
			String superName = superClassLoc == -1 ? "" : strings[classes[superClassLoc] - 1];
			if (superName == null) {
				superName = "";
			}

			int interfaceCount = data.readShort() & 0x0000FFFF;
			Collection<String> interfaces = new ArrayList<String>();
			for (int i = 0; i < interfaceCount; i++) {
				int interfacesLoc = (data.readShort() & 0x0000FFFF) - 1;
				String interfaceName = strings[classes[interfacesLoc] - 1];
				interfaces.add(interfaceName);
			}

			headerInformation = new ClassHeaderInformation(access, className, superName, interfaces);

		} catch (IOException ioe) {
			// unreadable class data yields no header information
		} finally {
			IOUtil.closeQuietly(data);
		}
		return headerInformation;
	}
	
	/**
	 * Falls back to loading the class and reading the file from getResourceForClass only if the
	 * system resource is absent or unreadable; returns null, after logging, when both fail.
	 */
	public static byte[] getClassBytes(String thing) {
		byte[] bytes = null;
		
		InputStream is = ClassLoader.getSystemResourceAsStream(JavaUtil.classFileNameFromThing(thing));
		if (is != null) {
			try {
				bytes = IOUtils.toByteArray(is);
			} catch (IOException e) {
				logger.error("Error getting class bytes", e);
			} finally {
				IOUtil.closeQuietly(is);
			}
		}
		
		if (bytes == null) {
			try {
				Class<?> cls = Class.forName(JavaUtil.classNameFromThing(thing, true));

				File file = ClassDiscovererUtil.getResourceForClass(cls);

				bytes = file == null ? null : FileUtils.readFileToByteArray(file);
			} catch (ClassNotFoundException e) {
				logger.error("Class not found", e);
			} catch (FileNotFoundException e) {
				logger.error("File not found", e);
			} catch (IOException e) {
				logger.error("IO error", e);
			}
		}
		
		return bytes;
	}
	
	/**
	 * Rewinds the stream, then deflates the remaining bytes and logs them Base64-encoded so the
	 * unresolved class can be inspected; a failed rewind or read is logged instead.
	 */
	private static void logClassBytes(DataInputStream data) {
		try {
			data.reset();
			int length = data.available();
			byte[] dataBytes = new byte[length];
			data.readFully(dataBytes);

			ByteArrayOutputStream baos = new ByteArrayOutputStream(length);
			Deflater deflater = new Deflater();
			deflater.setInput(dataBytes);
			deflater.finish();
			byte[] buffer = new byte[1024];
			while (!deflater.finished()) {
				int numWrittenBytes = deflater.deflate(buffer);
				baos.write(buffer, 0, numWrittenBytes);
			}
			baos.close();
			String encoded = UniversalBase64.encode(baos.toByteArray());
			logger.error("Failed to extract class name for: " + encoded);
		} catch (IOException e) {
			logger.error("Error logging failed class bytes for discovered class", e);
		}
	}
	
}
