package com.ib.tws.installer.example;

import com.ib.tws.installer.util.AutoUpdateUtils;
import com.install4j.api.context.InstallerContext;
import com.install4j.api.update.ApplicationDisplayMode;
import com.install4j.api.update.UpdateChecker;
import com.install4j.api.update.UpdateDescriptor;
import com.install4j.api.update.UpdateDescriptorEntry;

import java.io.InputStream;
import java.lang.reflect.Proxy;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Properties;

/**
 * Example that plays the part of the installer runtime, which is the host of AutoUpdateUtils:
 * reads an updates.xml with install4j's UpdateChecker and hands in an InstallerContext that answers
 * from a properties file.
 */
public final class AutoUpdateExample {
	private AutoUpdateExample() {
	}

	/**
	 * Runs the update check.
	 * 
	 * @param args path of updates.xml and path of the properties file
	 * @throws Exception if a file cannot be read
	 */
	public static void main(String[] args) throws Exception {
		if (args.length != 2) {
			System.err.println("Usage: AutoUpdateExample <updates.xml> <installer.properties>");
			System.exit(2);
		}

		UpdateDescriptor descriptor = UpdateChecker.getUpdateDescriptor(Paths.get(args[0]).toUri().toString(),
				ApplicationDisplayMode.CONSOLE);
		UpdateDescriptorEntry entry = AutoUpdateUtils.checkForUpdate(createContext(Paths.get(args[1])), descriptor);

		System.out.println(entry != null ? "Update available: " + entry.getNewVersion() : "No update.");
	}

	/**
	 * Creates the context that the installer runtime would hand in, answering from a properties file.
	 * 
	 * @param propertiesFile properties file
	 * @return installer context
	 * @throws Exception if the file cannot be read
	 */
	public static InstallerContext createContext(Path propertiesFile) throws Exception {
		Properties props = new Properties();

		try (InputStream in = Files.newInputStream(propertiesFile)) {
			props.load(in);
		}

		return (InstallerContext) Proxy.newProxyInstance(InstallerContext.class.getClassLoader(),
				new Class<?>[] { InstallerContext.class }, (proxy, method, methodArgs) -> {
					switch (method.getName()) {
					case "getCompilerVariable":
					case "getVariable":
						return props.getProperty((String) methodArgs[0]);
					case "getBooleanVariable":
						return Boolean.parseBoolean(props.getProperty((String) methodArgs[0]));
					case "getVersion":
						return props.getProperty("version");
					default:
						throw new UnsupportedOperationException(method.getName());
					}
				});
	}
}
