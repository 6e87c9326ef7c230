/*
 * Runs the stand-alone programs in child JVMs inside temporary workspaces and checks the files
 * they leave. The static temp folder and the @BeforeAll setup are shared by the three ordered
 * tests. McCustom's output is checked first, then compileMinecraft rebuilds the patched jar from
 * an edited source, then the recompiler must fail on a broken source left there. The downloader
 * test gets its own folder.
 */
package com.valnovio.patch;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.valnovio.mccustom.McCustom;
import com.valnovio.mccustom.constants.Constants;
import com.valnovio.recompiler.Recompiler;
import com.valnovio.stubs.MirrorServer;
import com.valnovio.support.Workspace;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.jar.JarFile;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;
import org.junit.jupiter.api.io.TempDir;

/** The stand-alone programs and the subproject tasks; beside BinaryPatch, to apply the patch McCustom writes. */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class ProgramsTest {
	@TempDir
	static Path dir;

	/** A workspace as the README prepares it, after McCustom.main has run in it. */
	@BeforeAll
	static void runMcCustom() throws Exception {
		// Loading Workspace also starts a MirrorServer in this JVM, and the constructor writes the
		// example build.gradle here before the task runs.
		new Workspace(dir).run("setupMinecraftSubproject");
		// The compile test starts ./gradlew from this folder in its own process, so the script is
		// copied in and marked executable.
		Files.copy(Path.of("../stubs/gradlew"), dir.resolve("gradlew"));
		dir.resolve("gradlew").toFile().setExecutable(true);
		run(dir, McCustom.class.getName(), 0);
	}

	@Test
	@Order(1)
	void mcCustomWritesABinpatchFromClientToThePatchedJar() throws Exception {
		assertEquals(Constants.BUILD_GRADLE, Files.readString(dir.resolve("minecraft/build.gradle")));
		Path install = dir.resolve("minecraft/.install");
		String runScript = Files.readString(install.resolve("run.sh"));
		try (var libraries = Files.list(install.resolve("libraries"))) {
			// Files.list gives the direct children of libraries and findFirst takes one, which
			// matches while the folder holds a single entry, as the mirror's version with its one
			// library gives. The c is the mainClass of the served version JSON.
			assertTrue(runScript.contains("-cp \"client.jar:libraries/" + libraries.findFirst().orElseThrow().getFileName() + "\" c "), runScript);
		}
		assertTrue(Files.exists(dir.resolve("minecraft/cfr/decompiled/net/minecraft/client/gui/Panel.java")));
		byte[] client = Files.readAllBytes(install.resolve("client.jar"));
		byte[] patched = Files.readAllBytes(install.resolve("client-patched-official.jar"));
		byte[] patch = Files.readAllBytes(dir.resolve("1.20.1.binpatch"));
		// Applying the binpatch from the workspace root to the downloaded client.jar must give the
		// patched jar byte for byte.
		assertArrayEquals(patched, BinaryPatch.applyPatch(client, patch));
		try (JarFile jar = new JarFile(install.resolve("client-patched-official.jar").toFile())) {
			assertNotNull(jar.getEntry("b.class"));
		}
	}

	/** Runs after the binpatch test, since it writes client-patched-official.jar anew. */
	@Test
	@Order(2)
	void compileMinecraftBuildsAnOfficialJarWithTheEditedClass() throws Exception {
		Path source = dir.resolve("minecraft/src/patches/net/minecraft/client/gui/Panel.java");
		Files.createDirectories(source.getParent());
		Files.writeString(source, Files.readString(dir.resolve("minecraft/cfr/decompiled/net/minecraft/client/gui/Panel.java")).replace("this.render();", "this.render();\n        System.out.println(\"edited in src/patches\");"));
		assertEquals(0, new ProcessBuilder("./gradlew", ":minecraft:shadowJar").directory(dir.toFile()).inheritIO().start().waitFor());

		// Mappings left by an earlier version, longer than the ones written now.
		Path yarn = dir.resolve("minecraft/.install/yarn.tiny");
		String mappings = Files.readString(yarn);
		Files.writeString(yarn, mappings + "c\tnet/minecraft/class_99\tnet/minecraft/client/gui/Old\n");
		new Workspace(dir).run("compileMinecraft");
		// compileMinecraft must rewrite yarn.tiny to exactly the current mappings, so text from
		// the longer file left past the new end would fail this.
		assertEquals(mappings, Files.readString(yarn));
		try (JarFile jar = new JarFile(dir.resolve("build/libs/minecraft-patched-1.20.1.jar").toFile())) {
			assertNull(jar.getEntry("net/minecraft/client/gui/Panel.class"));
			// ISO-8859-1 maps each byte to one char, so the ASCII string constant in the class
			// file can be found with contains.
			String panel = new String(jar.getInputStream(jar.getEntry("b.class")).readAllBytes(), StandardCharsets.ISO_8859_1);
			assertTrue(panel.contains("edited in src/patches"));
		}
	}

	/** Runs after the compile test, which leaves a built minecraft-all.jar that must not be taken for the new one. */
	@Test
	@Order(3)
	void recompileFailsWhenTheBuildFails() throws Exception {
		Files.writeString(dir.resolve("minecraft/src/patches/net/minecraft/client/gui/Panel.java"), "package net.minecraft.client.gui; class Panel { broken }");
		// The child must exit with status 1 once the broken source makes the build fail.
		run(dir, Recompiler.class.getName(), 1);
	}

	@Test
	void minecraftDownloader2DownloadsRemapsAndDecompiles(@TempDir Path workspace) throws Exception {
		run(workspace, "com.valnovio.mcdl.MinecraftDownloader2", 0);
		Path cache = workspace.resolve("cache/minecraft");
		assertTrue(Files.exists(cache.resolve("1.20.1/1.20.1.jar")));
		assertTrue(Files.exists(cache.resolve("assets/indexes/5.json")));
		assertTrue(Files.exists(cache.resolve("1.20.1/1.20.1-intermediary.jar")));
		assertTrue(Files.exists(cache.resolve("1.20.1/1.20.1-yarn-1.20.1+build.9-v2.jar")));
		assertTrue(Files.readString(cache.resolve("1.20.1/decompiled/net/minecraft/client/gui/ScrollPanel.java")).contains("public void scroll()"));
		assertTrue(Files.isDirectory(workspace.resolve("unmodifiedSrc")));
		assertTrue(Files.isDirectory(workspace.resolve("patchSrc")));
	}

	/** Runs a program's main in the workspace folder, as its README command does, and expects the given exit status. */
	private static void run(Path workspace, String main, int status) throws Exception {
		// The child uses this JVM's java binary and class path and starts MirrorServer.main with
		// the program's class name, so the program runs against the mirror. MirrorServer.main
		// exits 1 when that main throws, otherwise 0 once it returns.
		Process process = new ProcessBuilder(Path.of(System.getProperty("java.home"), "bin", "java").toString(), "-cp", System.getProperty("java.class.path"), MirrorServer.class.getName(), main)
				.directory(workspace.toFile()).redirectErrorStream(true).redirectOutput(workspace.resolve("run.log").toFile()).start();
		// The supplier reads run.log, where output and errors are merged, only when the status
		// differs.
		assertEquals(status, process.waitFor(), () -> {
			try {
				return Files.readString(workspace.resolve("run.log"));
			} catch (java.io.IOException e) {
				return e.toString();
			}
		});
	}
}
