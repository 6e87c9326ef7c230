// Stand-in for lorenz-tiny's TinyMappingFormat (not served by any registry here): reads a tiny
// file with mapping-io into a Lorenz MappingSet, for Mercury's remapper.
package net.fabricmc.lorenztiny;

import java.io.IOException;
import java.nio.file.Path;

import net.fabricmc.mappingio.MappingReader;
import net.fabricmc.mappingio.tree.MappingTreeView;
import net.fabricmc.mappingio.tree.MemoryMappingTree;

import org.cadixdev.lorenz.MappingSet;
import org.cadixdev.lorenz.model.ClassMapping;

public enum TinyMappingFormat {
	TINY_2;

	/** The file's classes, fields and methods, named in {@code from} and mapped to {@code to}. */
	public MappingSet read(Path path, String from, String to) throws IOException {
		MemoryMappingTree tree = new MemoryMappingTree();
		MappingReader.read(path, tree);
		MappingSet set = MappingSet.create();
		for (MappingTreeView.ClassMappingView cls : tree.getClasses()) {
			ClassMapping<?, ?> mapping = set.getOrCreateClassMapping(cls.getName(from));
			if (cls.getName(to) != null) {
				mapping.setDeobfuscatedName(cls.getName(to));
			}
			for (MappingTreeView.FieldMappingView field : cls.getFields()) {
				mapping.getOrCreateFieldMapping(field.getName(from), field.getDesc(from)).setDeobfuscatedName(field.getName(to));
			}
			for (MappingTreeView.MethodMappingView method : cls.getMethods()) {
				mapping.getOrCreateMethodMapping(method.getName(from), method.getDesc(from)).setDeobfuscatedName(method.getName(to));
			}
		}
		return set;
	}
}
