package com.valnovio.support;

import com.valnovio.stubs.GradleRunner;
import com.valnovio.stubs.MirrorServer;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;

import org.gradle.api.Project;

/** A modder's workspace on the README's example build.gradle, run through the host runner against one stand-in server. */
public final class Workspace {
	public static final MirrorServer SERVER;

	static {
		try {
			SERVER = MirrorServer.start(null);
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
	}

	public final Path dir;
	public final Project project;

	/** Each replacement is a pair: text of the example build.gradle, and what stands in its place. */
	public Workspace(Path dir, String... replacements) throws IOException {
		String build = Files.readString(Path.of("../example/build.gradle"));
		for (int i = 0; i < replacements.length; i += 2) {
			build = build.replace(replacements[i], replacements[i + 1]);
		}
		Files.writeString(dir.resolve("build.gradle"), build);
		this.dir = dir;
		this.project = GradleRunner.load(dir.toFile());
	}

	public Workspace run(String... tasks) {
		GradleRunner.run(project, tasks);
		return this;
	}

	public Path cache(String path) {
		return dir.resolve("cache/minecraft/" + path);
	}
}
