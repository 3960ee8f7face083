package com.raldavo.fm.util;

import java.io.File;
import java.net.MalformedURLException;
import java.net.URL;

/**
 * Finds resources (the message bundles) as files under a root folder, e.g. "resources/dialog.properties"
 * under the working directory.
 */
public class FileClassLoader extends ClassLoader {

	private final File root;

	public FileClassLoader(String root) {
		super(FileClassLoader.class.getClassLoader());
		// Windows-style roots such as ".\\" work on every system.
		this.root = new File(root.replace('\\', '/'));
	}

	/** A file under the root comes before the class path. */
	@Override
	public URL getResource(String name) {
		URL url = findResource(name);
		return (url != null) ? url : super.getResource(name);
	}

	@Override
	protected URL findResource(String name) {
		File file = new File(root, name);
		if (!file.isFile()) {
			return null;
		}
		try {
			return file.toURI().toURL();
		} catch (MalformedURLException e) {
			return null;
		}
	}
}
