// Stand-in for DiffPatch's PatchOperation (not served by any registry here): java-diff-utils
// applies each PATH.patch to the base tree and writes the whole result to the output folder.
package codechicken.diffpatch.cli;

import com.github.difflib.DiffUtils;
import com.github.difflib.UnifiedDiffUtils;
import com.github.difflib.patch.PatchFailedException;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class PatchOperation {
	private final Path basePath;
	private final Path patchesPath;
	private final Path outputPath;

	private PatchOperation(Builder builder) {
		this.basePath = builder.basePath;
		this.patchesPath = builder.patchesPath;
		this.outputPath = builder.outputPath;
	}

	public static Builder builder() {
		return new Builder();
	}

	/** Throws when a patch no longer applies to its base file. */
	public void operate() throws IOException {
		Set<String> patched = new HashSet<>();
		for (String patchName : DiffOperation.files(patchesPath)) {
			if (!patchName.endsWith(".patch")) {
				continue;
			}
			String path = patchName.substring(0, patchName.length() - ".patch".length());
			List<String> diff = Files.readAllLines(patchesPath.resolve(patchName));
			List<String> result;
			try {
				result = DiffUtils.patch(DiffOperation.lines(basePath.resolve(path)), UnifiedDiffUtils.parseUnifiedDiff(diff));
			} catch (PatchFailedException e) {
				throw new IOException("Patch " + patchName + " does not apply", e);
			}
			patched.add(path);
			if (!diff.contains("+++ /dev/null")) {
				write(path, result);
			}
		}
		for (String path : DiffOperation.files(basePath)) {
			if (!patched.contains(path)) {
				write(path, Files.readAllLines(basePath.resolve(path)));
			}
		}
	}

	private void write(String path, List<String> lines) throws IOException {
		Path out = outputPath.resolve(path);
		Files.createDirectories(out.getParent());
		Files.write(out, lines);
	}

	public static class Builder {
		private Path basePath;
		private Path patchesPath;
		private Path outputPath;

		public Builder basePath(Path basePath) {
			this.basePath = basePath;
			return this;
		}

		public Builder patchesPath(Path patchesPath) {
			this.patchesPath = patchesPath;
			return this;
		}

		public Builder outputPath(Path outputPath) {
			this.outputPath = outputPath;
			return this;
		}

		public PatchOperation build() {
			return new PatchOperation(this);
		}
	}
}
