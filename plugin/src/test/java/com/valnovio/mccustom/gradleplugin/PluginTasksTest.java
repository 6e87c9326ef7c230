package com.valnovio.mccustom.gradleplugin;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.valnovio.decompiler.Decompiler2;
import com.valnovio.decompiler.InstanceManager;
import com.valnovio.dependency.Dependency;
import com.valnovio.mccustom.DirUtils;
import com.valnovio.mccustom.constants.Constants;
import com.valnovio.mcdl.MinecraftDownloader2;
import com.valnovio.remapper.Remapper2;
import com.valnovio.support.Workspace;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.util.HexFormat;
import java.util.List;
import java.util.jar.JarFile;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class PluginTasksTest {
	private static final String PANEL = "net/minecraft/client/gui/Panel";

	@Test
	void downloadMinecraftWritesManifestVersionAndClient(@TempDir Path dir) throws Exception {
		Workspace ws = new Workspace(dir).run("downloadMinecraft");
		assertTrue(Files.exists(ws.cache("manifest.json")));
		assertTrue(Files.exists(ws.cache("1.20.1/1.20.1.json")));
		// The cached client jar must match the served bytes exactly.
		assertArrayEquals(Workspace.SERVER.files.get(clientPath()), Files.readAllBytes(ws.cache("1.20.1/1.20.1.jar")));
	}

	@Test
	void aClientJarThatFailsItsSha1IsNotKept(@TempDir Path dir) throws Exception {
		String client = clientPath();
		// put returns the real bytes, and the finally block puts them back so later tests see the
		// genuine client; SERVER is static and shared.
		byte[] real = Workspace.SERVER.files.put(client, "not the client".getBytes());
		try {
			Workspace ws = new Workspace(dir);
			assertTrue(assertThrows(RuntimeException.class, () -> ws.run("downloadMinecraft")).getMessage().contains("SHA-1 mismatch"));
			// A jar that fails its SHA-1 check must not stay in the cache, or a later run could
			// reuse it.
			assertFalse(Files.exists(ws.cache("1.20.1/1.20.1.jar")));
		} finally {
			Workspace.SERVER.files.put(client, real);
		}
	}

	@Test
	void downloadLibrariesNamesEachJarByItsSha1(@TempDir Path dir) throws Exception {
		Workspace ws = new Workspace(dir).run("downloadLibraries");
		List<String> libraries = DirUtils.collect(ws.cache("libraries"));
		assertEquals(1, libraries.size());
		// The single library's file name must be the lowercase SHA-1 hex of its content followed
		// by ".jar".
		assertEquals(sha1(Files.readAllBytes(ws.cache("libraries/" + libraries.get(0)))) + ".jar", libraries.get(0));
	}

	@Test
	void downloadAssetsWritesTheIndexAndEveryObject(@TempDir Path dir) throws Exception {
		Workspace ws = new Workspace(dir).run("downloadAssets");
		assertTrue(Files.exists(ws.cache("assets/indexes/5.json")));
		List<String> objects = DirUtils.collect(ws.cache("assets/objects"));
		assertEquals(2, objects.size());
		for (String object : objects) {
			String hash = sha1(Files.readAllBytes(ws.cache("assets/objects/" + object)));
			// Each object is stored under the first two hex characters of its hash, so a hash
			// starting "ab" would be at "ab/" followed by the full hash.
			assertEquals(hash.substring(0, 2) + "/" + hash, object);
		}
	}

	@Test
	void decompileMinecraftWritesSourcesInYarnNames(@TempDir Path dir) throws Exception {
		Workspace ws = new Workspace(dir).run("decompileMinecraft");
		assertTrue(Files.exists(ws.cache("1.20.1/1.20.1-intermediary.jar")));
		Path sources = ws.cache("1.20.1/decompiled/net/minecraft/");
		String panel = Files.readString(sources.resolve("client/gui/Panel.java"));
		assertTrue(panel.contains("public class Panel extends Widget"), panel);
		assertTrue(panel.contains("this.size.label()"), panel);
		String scrollPanel = Files.readString(sources.resolve("client/gui/ScrollPanel.java"));
		assertTrue(scrollPanel.contains("this.draw();") && scrollPanel.contains("this.render();"), scrollPanel);
		String size = Files.readString(sources.resolve("util/Size.java"));
		assertTrue(size.contains("public record Size(int width, String label)"), size);

		MinecraftDownloader2 downloader = new MinecraftDownloader2("1.20.1");
		Path again = dir.resolve("again");
		InstanceManager.die(new Dependency(again, d -> {}), downloader, new Remapper2(downloader, "1.20.1+build.1"), dir.resolve("die.log"));
		assertEquals(size, Files.readString(again.resolve("net/minecraft/util/Size.java")));
	}

	@Test
	void setupModificationsTakesPatchedClassesWhenSmartSearchIsOff(@TempDir Path dir) throws Exception {
		Workspace ws = new Workspace(dir).run("setupModifications");
		try (JarFile jar = new JarFile(ws.cache("1.20.1/1.20.1-yarn-dev.jar").toFile())) {
			// Panel is left out of the dev jar because its source goes to patchSrc, while an
			// untouched class such as Size stays in.
			assertNull(jar.getEntry(PANEL + ".class"));
			assertNotNull(jar.getEntry("net/minecraft/util/Size.class"));
		}
		String decompiled = Files.readString(ws.cache("1.20.1/decompiled/" + PANEL + ".java"));
		assertEquals(decompiled, Files.readString(dir.resolve("unmodifiedSrc/" + PANEL + ".java")));
		assertEquals(decompiled, Files.readString(dir.resolve("patchSrc/" + PANEL + ".java")));
	}

	@Test
	void patchAllListsEveryClassThoughTheDevJarWasBuiltBefore(@TempDir Path dir) throws Exception {
		Workspace ws = new Workspace(dir).run("setupModifications");
		MinecraftDownloader2 downloader = new MinecraftDownloader2("1.20.1");
		// Constants.patchAll is static, so it is reset in finally to keep it from leaking into
		// other tests.
		Constants.patchAll = true;
		try {
			new Decompiler2(downloader, new Remapper2(downloader, "1.20.1+build.1")).MC_SRC_PATCHES_DIR.lazyResolve();
		} finally {
			Constants.patchAll = false;
		}
		assertTrue(Files.exists(dir.resolve("patchSrc/net/minecraft/util/Size.java")));
		try (JarFile jar = new JarFile(ws.cache("1.20.1/1.20.1-yarn-dev.jar").toFile())) {
			// Even though setupModifications had already built the dev jar, patchAll must now take
			// Size out of it as well.
			assertNull(jar.getEntry("net/minecraft/util/Size.class"));
		}
	}

	@Test
	void setupModificationsWithSmartSearchTakesTheClassesNamedInPatches(@TempDir Path dir) throws Exception {
		Workspace fresh = new Workspace(Files.createDirectories(dir.resolve("fresh")), "smartSearch().set(false)", "").run("setupModifications");
		// The fresh folder has no patches, so patchSrc ends up empty; collect also gives an empty
		// list when the folder is missing.
		assertEquals(List.of(), DirUtils.collect(fresh.dir.resolve("patchSrc")));

		Path patch = dir.resolve("patched/patches/net/minecraft/class_3.java.patch");
		Files.createDirectories(patch.getParent());
		// An empty patch file is enough, because only its path (class_3) is used to pick the
		// class.
		Files.writeString(patch, "");
		Workspace patched = new Workspace(dir.resolve("patched"), "smartSearch().set(false)", "").run("setupModifications");
		// The file name class_3 selects ScrollPanel, which then gets both a patchSrc and an
		// unmodifiedSrc copy.
		assertTrue(Files.exists(patched.dir.resolve("patchSrc/net/minecraft/client/gui/ScrollPanel.java")));
		assertTrue(Files.exists(patched.dir.resolve("unmodifiedSrc/net/minecraft/client/gui/ScrollPanel.java")));
	}

	@Test
	void setupTasksRunTheirTasksAfterThemselves(@TempDir Path dir) throws Exception {
		Workspace ws = new Workspace(dir);
		assertEquals(List.of(":setupToolsFast", ":decompileMinecraft", ":downloadLibraries", ":downloadMinecraft"), tasksRun(ws, "setupToolsFast"));
		assertEquals(List.of(":setupTools", ":decompileMinecraft", ":downloadAssets", ":downloadLibraries", ":downloadMinecraft"), tasksRun(ws, "setupTools"));
		assertEquals(List.of(":setupDevWorkspace", ":applyPatches", ":decompileMinecraft", ":downloadMinecraft"), tasksRun(ws, "setupDevWorkspace"));
		assertTrue(Files.exists(ws.cache("assets/indexes/5.json")));
		// downloadAssets ran only under setupTools, and patchSrc comes from the applyPatches run
		// that setupDevWorkspace finalizes.
		assertTrue(Files.exists(dir.resolve("patchSrc/" + PANEL + ".java")));
	}

	/**
	 * Runs a task with System.out captured and returns the task paths Gradle prints, so "> Task
	 * :setupTools" becomes ":setupTools".
	 */
	private static List<String> tasksRun(Workspace ws, String task) {
		PrintStream out = System.out;
		ByteArrayOutputStream captured = new ByteArrayOutputStream();
		System.setOut(new PrintStream(captured, true));
		try {
			ws.run(task);
		} finally {
			// The console stream is restored even if the task fails.
			System.setOut(out);
		}
		return captured.toString().lines().filter(line -> line.startsWith("> Task ")).map(line -> line.substring("> Task ".length())).toList();
	}

	private static String clientPath() {
		// Finds the served client jar by its "/client.jar" suffix and throws if the server has
		// none.
		return Workspace.SERVER.files.keySet().stream().filter(path -> path.endsWith("/client.jar")).findFirst().orElseThrow();
	}

	static String sha1(byte[] bytes) throws Exception {
		// Returns 40 lowercase hex characters, the same form the download tests expect in file
		// names.
		return HexFormat.of().formatHex(MessageDigest.getInstance("SHA-1").digest(bytes));
	}
}
