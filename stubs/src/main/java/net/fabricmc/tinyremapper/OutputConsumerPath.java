// Stand-in for tiny-remapper's OutputConsumerPath (not served by any registry here): collects the
// remapped classes and copied resources and writes them as one jar when closed.
package net.fabricmc.tinyremapper;

import java.io.Closeable;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Enumeration;
import java.util.Map;
import java.util.TreeMap;
import java.util.function.BiConsumer;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipOutputStream;

public class OutputConsumerPath implements BiConsumer<String, byte[]>, Closeable {
	private final Path path;
	private final Map<String, byte[]> entries = new TreeMap<>();

	private OutputConsumerPath(Path path) {
		this.path = path;
	}

	@Override
	public synchronized void accept(String name, byte[] bytes) {
		entries.put(name, bytes);
	}

	/** Copies every entry of the jar that is not a class; the remapper owns the classes. */
	public void addNonClassFiles(Path jar, NonClassCopyMode mode, TinyRemapper remapper) throws IOException {
		try (ZipFile zip = new ZipFile(jar.toFile())) {
			for (Enumeration<? extends ZipEntry> it = zip.entries(); it.hasMoreElements(); ) {
				ZipEntry entry = it.nextElement();
				String name = entry.getName();
				if (entry.isDirectory() || name.endsWith(".class") || mode == NonClassCopyMode.FIX_META_INF && name.matches("META-INF/[^/]+\\.(SF|RSA|DSA|EC)")) {
					continue;
				}
				accept(name, zip.getInputStream(entry).readAllBytes());
			}
		}
	}

	@Override
	public synchronized void close() throws IOException {
		try (ZipOutputStream out = new ZipOutputStream(Files.newOutputStream(path))) {
			for (Map.Entry<String, byte[]> entry : entries.entrySet()) {
				out.putNextEntry(new ZipEntry(entry.getKey()));
				out.write(entry.getValue());
				out.closeEntry();
			}
		}
	}

	public static class Builder {
		private final Path path;

		public Builder(Path path) {
			this.path = path;
		}

		public OutputConsumerPath build() {
			return new OutputConsumerPath(path);
		}
	}
}
