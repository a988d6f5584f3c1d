/*
 * Runs MergeHex as a command in a separate JVM and checks the merged Intel HEX file and the exit
 * status.
 */
package de.elvirix.iHEX.merge;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.junit.Test;

/** MergeHex.main ends in System.exit, so it runs in a child JVM. */
public class MergeHexTest {

	/**
	 * Builds java -cp with the current classpath, then the class name and the args. It prints the
	 * child's combined output and returns its exit code. Reading all output before waitFor drains
	 * the pipe, so the child cannot block writing to it.
	 */
	static int mergeHex(String... args) throws Exception {
		String[] cmd = new String[4 + args.length];
		cmd[0] = System.getProperty("java.home") + File.separator + "bin" + File.separator + "java";
		cmd[1] = "-cp";
		cmd[2] = System.getProperty("java.class.path");
		cmd[3] = MergeHex.class.getName();
		System.arraycopy(args, 0, cmd, 4, args.length);
		Process child = new ProcessBuilder(cmd).redirectErrorStream(true).start();
		System.out.print(new String(child.getInputStream().readAllBytes()));
		return child.waitFor();
	}

	@Test
	public void twoFilesMergeWithOneEndRecord() throws Exception {
		Path dir = Files.createTempDirectory("merge");
		Files.writeString(dir.resolve("a.hex"), ":0400000001020304F2\n:00000001FF\n");
		Files.writeString(dir.resolve("b.hex"), ":0400100005060708D2\n:00000001FF\n");
		assertEquals(0, mergeHex(dir.resolve("a.hex").toString(), dir.resolve("b.hex").toString(), dir.resolve("out.hex").toString()));
		List<String> out = Files.readAllLines(dir.resolve("out.hex"));
		// Both data records keep their order and checksums, and a single end-of-file record closes
		// the output.
		assertEquals(List.of(":0400000001020304F2", ":0400100005060708D2", ":00000001FF"), out);
	}

	@Test
	public void missingInputEndsWithMinusOneAndNoOutput() throws Exception {
		Path dir = Files.createTempDirectory("merge");
		Files.writeString(dir.resolve("a.hex"), ":0400000001020304F2\n:00000001FF\n");
		// MergeHex ends with -1 here; on Unix-like systems the parent sees 255, because the exit
		// status keeps only the low eight bits.
		assertEquals(255, mergeHex(dir.resolve("a.hex").toString(), dir.resolve("missing.hex").toString(), dir.resolve("out.hex").toString()));
		assertFalse(Files.exists(dir.resolve("out.hex")));
	}
}
