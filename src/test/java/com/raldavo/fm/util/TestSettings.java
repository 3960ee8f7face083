package com.raldavo.fm.util;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;

import org.junit.rules.TemporaryFolder;

/**
 * Test fixture: the program reads a copy of app/application.properties in the test's temporary
 * folder, with the test's own "name=value" lines added after it.
 */
public final class TestSettings {

	private TestSettings() {
	}

	public static void use(TemporaryFolder tmp, String... lines) throws IOException {
		File props = tmp.newFile("application.properties");
		StringBuilder settings = new StringBuilder(
				new String(Files.readAllBytes(Paths.get("application.properties")), StandardCharsets.UTF_8));
		for (String line : lines)
			settings.append('\n').append(line);
		Files.write(props.toPath(), settings.append('\n').toString().getBytes(StandardCharsets.UTF_8));
		Util.setPropertyFileName(props.getPath());
	}

	public static void restore() {
		Util.setPropertyFileName("application.properties");
	}
}
