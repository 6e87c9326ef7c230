package com.valnovio.mccustom.constants;

import java.nio.file.Path;
import java.util.List;

public class Constants {
    /**
     * Both are null until McCustomPlugin.apply assigns them.
     */
    public static Path ROOT;
    public static List<String> toBePatched;
    /**
     * Copied once, when Constants initialises.
     */
    public static final String BUILD_GRADLE = SEQ.BUILD_GRADLE;
}
