package com.valnovio.remapper;

import java.util.ArrayList;
import java.util.List;

import net.fabricmc.mappingio.tree.MemoryMappingTree;

import org.objectweb.asm.ClassVisitor;
import org.objectweb.asm.FieldVisitor;
import org.objectweb.asm.Opcodes;
import org.objectweb.asm.RecordComponentVisitor;

/**
 * For a class that extends java/lang/Record but lost its Record attribute: marks it a record again
 * and adds a record component for each instance field, in field order, so a decompiler writes a
 * record. The components carry the input's field names (those of the tree's namespace); the
 * remapper that follows renames them as it renames the fields.
 */
public class RecordComponentFixVisitor extends ClassVisitor {
	private final List<String[]> components = new ArrayList<>();

	public RecordComponentFixVisitor(ClassVisitor next, MemoryMappingTree tree, int namespace) {
		super(Opcodes.ASM9, next);
	}

	@Override
	public void visit(int version, int access, String name, String signature, String superName, String[] interfaces) {
		super.visit(version, access | Opcodes.ACC_RECORD, name, signature, superName, interfaces);
	}

	@Override
	public FieldVisitor visitField(int access, String name, String descriptor, String signature, Object value) {
		if ((access & Opcodes.ACC_STATIC) == 0) {
			components.add(new String[]{name, descriptor, signature});
		}
		return super.visitField(access, name, descriptor, signature, value);
	}

	@Override
	public void visitEnd() {
		for (String[] component : components) {
			RecordComponentVisitor visitor = super.visitRecordComponent(component[0], component[1], component[2]);
			if (visitor != null) {
				visitor.visitEnd();
			}
		}
		super.visitEnd();
	}
}
