package com.valnovio.sandbox;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.valnovio.dependency.Lazy;
import com.valnovio.tweakloader.TweakLoader;

import java.io.InputStream;
import java.lang.reflect.Constructor;
import java.lang.reflect.Modifier;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.jar.JarOutputStream;
import java.util.zip.ZipEntry;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class SandboxTransformersTest {
	@Test
	void vineflowerStillDecompilesUnderBothTransformers(@TempDir Path dir) throws Exception {
		Path jar = dir.resolve("small.jar");
		try (JarOutputStream out = new JarOutputStream(Files.newOutputStream(jar)); InputStream lazy = Lazy.class.getResourceAsStream("Lazy.class")) {
			out.putNextEntry(new ZipEntry("com/valnovio/dependency/Lazy.class"));
			out.write(lazy.readAllBytes());
		}
		// TweakLoader reads this property on each transformed class, so it must be set before
		// loading and is cleared in finally to keep later tests from dumping.
		System.setProperty("tweakloader.dump", dir.resolve("loaded").toString());
		try (TweakLoader loader = new TweakLoader(List.of(new MakePublicTransformer(), new ReplaceClassTransformer()));
			 InputStream shipped = ReplaceClassTransformer.class.getResourceAsStream("/ClassWriter.class")) {
			Class<?> decompiler = loader.loadClass("org.jetbrains.java.decompiler.main.decompiler.ConsoleDecompiler");
			for (Constructor<?> constructor : decompiler.getDeclaredConstructors()) {
				assertTrue(Modifier.isPublic(constructor.getModifiers()), constructor::toString);
			}
			// The cast passes the array as main's single argument instead of spreading it as
			// varargs.
			decompiler.getMethod("main", String[].class).invoke(null, (Object) new String[]{jar.toString(), dir.resolve("out").toString()});
			assertArrayEquals(shipped.readAllBytes(), Files.readAllBytes(dir.resolve("loaded/org/jetbrains/java/decompiler/main/ClassWriter.class")));
		} finally {
			System.clearProperty("tweakloader.dump");
		}
		assertTrue(Files.readString(dir.resolve("out/com/valnovio/dependency/Lazy.java")).contains("public class Lazy<T>"));
	}
}
