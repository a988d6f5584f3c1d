/*
 * Checks DeviceDiscover.getProperty on values read by Properties.load.
 */
package de.elvirix.device;

import static org.junit.Assert.assertEquals;

import java.io.StringReader;
import java.util.Properties;

import org.junit.Test;

public class DeviceDiscoverTest {

	@Test
	public void propertyKeepsQuotedTextAndDropsComments() throws Exception {
		Properties props = new Properties();
		// After Properties.load, name holds "My \"Box\" " # comment, which should come back as My
		// "Box" with its trailing space: the quotes and comment go, the escaped quotes stay.
		// Unquoted 2.1 is trimmed, and a missing key gives the default.
		props.load(new StringReader("name = \"My \\\\\"Box\\\\\" \" # comment\nversion = 2.1  \n"));
		DeviceDiscover dd = new DeviceDiscover(null);
		assertEquals("My \"Box\" ", dd.getProperty(props, "name", "?"));
		assertEquals("2.1", dd.getProperty(props, "version", "?"));
		assertEquals("?", dd.getProperty(props, "vendor", "?"));
	}
}
