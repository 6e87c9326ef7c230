/*
 * Applies the plugin to a ProjectBuilder project in a temporary folder, then checks that all
 * twelve tasks are registered and that the yarn default follows the minecraft version.
 */
package com.valnovio.mccustom.gradleplugin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;

import java.nio.file.Path;

import org.gradle.api.Project;
import org.gradle.testfixtures.ProjectBuilder;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class McCustomPluginTest {
	@Test
	void applyRegistersTheTwelveTasksAndTheExtension(@TempDir Path dir) {
		Project project = ProjectBuilder.builder().withProjectDir(dir.toFile()).build();
		project.getPluginManager().apply(McCustomPlugin.class);
		// This list has one name for each task that McCustomPlugin.apply registers, so adding or
		// renaming a task there means updating this array.
		for (String task : new String[]{"downloadMinecraft", "downloadLibraries", "downloadAssets", "decompileMinecraft", "setupModifications", "setupTools", "setupToolsFast", "generatePatches", "applyPatches", "setupMinecraftSubproject", "compileMinecraft", "setupDevWorkspace"}) {
			assertNotNull(project.getTasks().findByName(task), task);
		}
		McCustomExtensionAPI extension = (McCustomExtensionAPI) project.getExtensions().getByName("mcCustom");
		// The minecraft convention "1.20.1" is mapped to "1.20.1+build.1".
		assertEquals("1.20.1+build.1", extension.yarn().get());
		extension.minecraft().set("1.20.2");
		// Setting minecraft after apply still changes yarn, because yarn's convention is a mapping
		// of minecraft that is read at get(), not a value fixed at apply.
		assertEquals("1.20.2+build.1", extension.yarn().get());
	}
}
