// Stand-in for the rtalk framework's GuruObject (the maker's code is not here): an object of the guru
// store as a query returns it (attributes, and bytes when retrieved), and the temp folder of a program.
package rtalk.util;

import java.io.File;
import java.io.IOException;
import java.util.HashMap;

public class GuruObject {
	private static File _tmpDir = new File(System.getProperty("java.io.tmpdir"));
	HashMap<String, Object> _attributes;
	byte[] _bytes;

	/** true when no object matched */
	public boolean isNull() {
		return _attributes == null;
	}

	public byte[] toBytes() {
		return _bytes;
	}

	public static String tmpDir() {
		return _tmpDir.getPath();
	}

	/** the arg tmpDir, created when absent, else the system's temp folder */
	public static void createTmpDirectory(HashMap<String, String> args) {
		if (args.containsKey("tmpDir")) {
			_tmpDir = new File(args.get("tmpDir"));
			_tmpDir.mkdirs();
		}
	}

	public static File generateTmpFile(String prefix, String suffix) throws IOException {
		return File.createTempFile(prefix, suffix, _tmpDir);
	}
}
