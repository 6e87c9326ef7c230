package com.valnovio.mccustom.constants;

import java.nio.file.Path;
import java.util.List;

public class Constants {
	public static Path ROOT;
	public static List<String> toBePatched;
	public static boolean patchAll;
	public static final String BUILD_GRADLE = SEQ.BUILD_GRADLE;
}
