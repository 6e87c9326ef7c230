/*
 * Runs the patch tasks end to end in one workspace and has a second test for failure. The first
 * test edits a class in patchSrc, runs generatePatches to write an intermediary-named patch,
 * deletes patchSrc, and then runs applyPatches, which must rebuild exactly the edited text. The
 * second test checks that a patch whose context no longer matches fails applyPatches, and that no
 * output or temporary folder is left behind.
 */
package com.valnovio.mccustom.gradleplugin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.valnovio.mccustom.DirUtils;
import com.valnovio.support.Workspace;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.jar.JarFile;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class PatchRoundTripTest {
	private static final String PANEL = "net/minecraft/client/gui/Panel";

	@Test
	void anEditGoesThroughAnIntermediaryPatchAndBack(@TempDir Path dir) throws Exception {
		Workspace ws = new Workspace(dir).run("setupModifications");
		Path panel = dir.resolve("patchSrc/" + PANEL + ".java");
		// The edit is a line in named form, so the patch can only contain it in intermediary form
		// if the remapper ran.
		String edited = Files.readString(panel).replace("this.render();", "this.render();\n\t\tSystem.out.println(\"edited \" + this.size.width());");
		Files.writeString(panel, edited);

		ws.run("generatePatches");
		String patch = Files.readString(dir.resolve("patches/net/minecraft/class_2.java.patch"));
		// The named names are rewritten before diffing, so Panel's patch file is class_2 and
		// this.size.width() appears as this.field_3.method_1().
		assertTrue(patch.contains("+\t\tSystem.out.println(\"edited \" + this.field_3.method_1());\n"), patch);
		// DiffOperation is given "\n" as its line ending, so a carriage return would mean platform
		// line endings had leaked in.
		assertFalse(patch.contains("\r"), patch);

		// patchSrc is removed so that applyPatches must produce the file from the patch alone.
		DirUtils.deleteDirectory(dir.resolve("patchSrc"));
		ws.run("applyPatches");
		assertEquals(edited, Files.readString(panel));

		// setupModifications deletes and rebuilds the dev jar, so this checks that a rebuild after
		// the round trip still leaves Panel out.
		new Workspace(dir, "smartSearch().set(false)", "").run("setupModifications");
		try (JarFile jar = new JarFile(ws.cache("1.20.1/1.20.1-yarn-dev.jar").toFile())) {
			assertNull(jar.getEntry(PANEL + ".class"));
		}
	}

	@Test
	void aPatchThatNoLongerAppliesFailsTheTaskAndLeavesNoPatchSrc(@TempDir Path dir) throws Exception {
		Workspace ws = new Workspace(dir).run("setupModifications");
		Path patch = dir.resolve("patches/net/minecraft/class_2.java.patch");
		Files.createDirectories(patch.getParent());
		// The removed line "package somewhere.else;" does not match the intermediary copy of the
		// original source, so PatchOperation cannot apply this hunk.
		Files.writeString(patch, "--- a/net/minecraft/class_2.java\n+++ b/net/minecraft/class_2.java\n@@ -1,2 +1,2 @@\n-package somewhere.else;\n+package net.minecraft;\n \n");
		DirUtils.deleteDirectory(dir.resolve("patchSrc"));
		assertThrows(RuntimeException.class, () -> ws.run("applyPatches"));
		// The failure comes before the rewrite back to named names, so nothing is written to
		// patchSrc.
		assertFalse(Files.exists(dir.resolve("patchSrc")));
		// cache/tempin2 is deleted in applyPatches' finally block even when the task fails.
		assertFalse(Files.exists(dir.resolve("cache/tempin2")));
	}
}
