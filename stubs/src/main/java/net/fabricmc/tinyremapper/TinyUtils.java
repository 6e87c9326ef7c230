// Stand-in for tiny-remapper's TinyUtils (not served by any registry here): reads tiny v1 or v2
// files with mapping-io.
package net.fabricmc.tinyremapper;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.Map;

import net.fabricmc.mappingio.MappingReader;
import net.fabricmc.mappingio.tree.MappingTreeView;
import net.fabricmc.mappingio.tree.MemoryMappingTree;

public final class TinyUtils {
	private TinyUtils() {
	}

	public static IMappingProvider createTinyMappingProvider(Path mappings, String from, String to) {
		MemoryMappingTree tree = new MemoryMappingTree();
		try {
			// This stub reads the file at once, when the provider is made, while tiny-remapper's
			// provider reads it only when its mappings are loaded.
			MappingReader.read(mappings, tree);
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
		Map<String, String> classes = new HashMap<>();
		Map<String, String> members = new HashMap<>();
		for (MappingTreeView.ClassMappingView cls : tree.getClasses()) {
			String owner = cls.getName(from);
			putIfNamed(classes, owner, cls.getName(to));
			for (MappingTreeView.FieldMappingView field : cls.getFields()) {
				putIfNamed(members, owner + "." + field.getName(from) + ":" + field.getDesc(from), field.getName(to));
			}
			for (MappingTreeView.MethodMappingView method : cls.getMethods()) {
				putIfNamed(members, owner + "." + method.getName(from) + method.getDesc(from), method.getName(to));
			}
		}
		return new TinyMappings(Map.copyOf(classes), Map.copyOf(members));
	}

	private static void putIfNamed(Map<String, String> map, String key, String value) {
		if (value != null) {
			map.put(key, value);
		}
	}

	private record TinyMappings(Map<String, String> classes, Map<String, String> members) implements IMappingProvider {
	}
}
