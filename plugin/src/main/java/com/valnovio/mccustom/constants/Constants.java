package com.valnovio.mccustom.constants;

import java.nio.file.Path;
import java.util.List;

public class Constants {
	/**
	 * McCustomPlugin.apply assigns both; until then they are the working directory and an empty list.
	 */
	public static Path ROOT = Path.of("");
	public static List<String> toBePatched = List.of();
	public static boolean patchAll;
	/**
	 * Copied once, when Constants initialises.
	 */
	public static final String BUILD_GRADLE = MinecraftSubproject.BUILD_GRADLE;
}
