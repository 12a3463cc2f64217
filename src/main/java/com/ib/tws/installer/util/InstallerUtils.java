package com.ib.tws.installer.util;

/**
 * Installer helpers.
 */
public final class InstallerUtils {
	private InstallerUtils() {
	}

	/**
	 * Prints a formatted message as one line to standard output.
	 * 
	 * @param format format string, as for String.format
	 * @param args format arguments
	 */
	public static void log(String format, Object... args) {
		System.out.println(String.format(format, args));
	}
}
