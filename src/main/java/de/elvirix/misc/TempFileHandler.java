/*
 * Copies a resource from the class path into a fixed file in the system temp directory, and
 * deletes that file again. tmpFile remembers the file this run created. createTempUpdateFile
 * deletes first, so every copy starts from an empty path.
 */
package de.elvirix.misc;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class TempFileHandler {

	static private File tmpFile = null;
	final static private String PATH = System.getProperty("java.io.tmpdir")
			+ System.getProperty("file.separator") + "VBus2LANUpdateFile.hex"; 

	/** extracts the update file from the jar and creates a temporary file in
	 * the temp folder*/
	public static File createTempUpdateFile() throws FileNotFoundException ,
			IOException {

		deletTempUpdateFile();
		
		tmpFile = new File(PATH);

		InputStream inputStream = ClassLoader.getSystemClassLoader()
				.getResourceAsStream("de/elvirix/update/file/VBus2LAN.hex");
		OutputStream out = new FileOutputStream(tmpFile);

		byte buf[] = new byte[1024];
		int len;

		// read returns -1 at end of stream, which ends the loop.
		while ((len = inputStream.read(buf)) > 0) {
			out.write(buf, 0, len);
		}

		out.close();
		inputStream.close();
		System.out.println("\nFile is created...................................");
		return tmpFile;
	}

	/** deletes the update file from the temp location if needed */
	public static void deletTempUpdateFile() {

		// With no file created in this run, a leftover file at the same path is deleted instead.
		if (tmpFile == null) {
			System.out.println("Datei bereits vorhanden");
			File toDelete = new File(PATH);
			if (toDelete.exists()) {
				System.out.println("Datei exisitiert");
				if (toDelete.delete()) {}
			}
		} else {
			tmpFile.delete();
			tmpFile = null;
		}
	}

	public static void main(String[] args) {
		System.out.println("" + System.getProperty("java.io.tmpdir"));
	}

}
