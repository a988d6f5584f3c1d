/*
 * Entry point that builds the app without a hex file and shows its window; arguments are ignored.
 */
package de.elvirix.vbus2lan;

public class UpdaterMain {

	public static void main(String[] args) {
		UpdaterApp updater = new UpdaterApp();
		updater.runUpdater();
	}

}
