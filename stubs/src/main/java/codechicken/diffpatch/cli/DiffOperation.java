// Stand-in for DiffPatch's DiffOperation (not served by any registry here): java-diff-utils
// writes one unified diff PATH.patch for each file that differs between two trees.
package codechicken.diffpatch.cli;

import com.github.difflib.DiffUtils;
import com.github.difflib.UnifiedDiffUtils;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;
import java.util.stream.Stream;

public class DiffOperation {
	private final Path aPath;
	private final Path bPath;
	private final Path outputPath;
	private final String lineEnding;

	private DiffOperation(Builder builder) {
		this.aPath = builder.aPath;
		this.bPath = builder.bPath;
		this.outputPath = builder.outputPath;
		this.lineEnding = builder.lineEnding;
	}

	public static Builder builder() {
		return new Builder();
	}

	/** A file only in a is diffed against nothing as removed, one only in b as added. */
	public void operate() throws IOException {
		Set<String> paths = new TreeSet<>(files(aPath));
		paths.addAll(files(bPath));
		for (String path : paths) {
			Path a = aPath.resolve(path);
			Path b = bPath.resolve(path);
			List<String> original = lines(a);
			List<String> revised = lines(b);
			if (Files.exists(a) == Files.exists(b) && original.equals(revised)) {
				continue;
			}
			List<String> diff = UnifiedDiffUtils.generateUnifiedDiff(Files.exists(a) ? "a/" + path : "/dev/null", Files.exists(b) ? "b/" + path : "/dev/null", original, DiffUtils.diff(original, revised), 3);
			Path patch = outputPath.resolve(path + ".patch");
			Files.createDirectories(patch.getParent());
			Files.writeString(patch, String.join(lineEnding, diff) + lineEnding);
		}
	}

	/** The '/'-separated paths of every file under the folder; none when it is missing. */
	static List<String> files(Path root) throws IOException {
		if (!Files.isDirectory(root)) {
			return List.of();
		}
		try (Stream<Path> walk = Files.walk(root)) {
			return walk.filter(Files::isRegularFile).map(p -> root.relativize(p).toString().replace('\\', '/')).sorted().toList();
		}
	}

	static List<String> lines(Path file) throws IOException {
		return Files.exists(file) ? Files.readAllLines(file) : List.of();
	}

	public static class Builder {
		private Path aPath;
		private Path bPath;
		private Path outputPath;
		private String lineEnding = System.lineSeparator();

		public Builder aPath(Path aPath) {
			this.aPath = aPath;
			return this;
		}

		public Builder bPath(Path bPath) {
			this.bPath = bPath;
			return this;
		}

		public Builder outputPath(Path outputPath) {
			this.outputPath = outputPath;
			return this;
		}

		public Builder lineEnding(String lineEnding) {
			this.lineEnding = lineEnding;
			return this;
		}

		public DiffOperation build() {
			return new DiffOperation(this);
		}
	}
}
