/*
 * Reads or writes a whole text file in one call as UTF-8, through java.nio.file.Files. Any
 * IOException goes to the caller.
 */
package com.example.lchaobase.utils;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

public class FileUtils {
	public static String readTextFile(File file) throws IOException {
		return new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
	}

	public static void writeTextFile(File file, String text) throws IOException {
		Files.write(file.toPath(), text.getBytes(StandardCharsets.UTF_8));
	}
}
