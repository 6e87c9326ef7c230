/*
 * Rewrites the bytecode of one class while a tweak loader loads it: ASM parses the bytes into a
 * tree, every constructor is made public, and the tree is written back out.
 */
package com.valnovio.sandbox;

import com.valnovio.tweakloader.transformer.ClassTransformer;

import org.objectweb.asm.ClassReader;
import org.objectweb.asm.ClassWriter;
import org.objectweb.asm.Opcodes;
import org.objectweb.asm.tree.ClassNode;
import org.objectweb.asm.tree.MethodNode;

public class MakePublicTransformer implements ClassTransformer {
    @Override
    public boolean shouldTransform(String clazz) {
        // Matches a single class by its exact dotted name, and returns false for any other name.
        return "org.jetbrains.java.decompiler.main.decompiler.ConsoleDecompiler".equals(clazz);
    }

    @Override
    public byte[] transformClass(String clazz, byte[] bytes) {
        ClassReader cr = new ClassReader(bytes);
        ClassNode cn = new ClassNode(Opcodes.ASM9);
        // Frames are dropped here because COMPUTE_FRAMES rebuilds them on write.
        cr.accept(cn, ClassReader.SKIP_DEBUG | ClassReader.SKIP_FRAMES);
        for (MethodNode m:
                cn.methods) {
            // Only constructors change. With protected as 0x0004 and public as 0x0001, an access
            // value of 0x0004 becomes 0x0001.
            if (m.name.equals("<init>")) {
                // swap ACC_PROTECTED for ACC_PUBLIC
                m.access = m.access - Opcodes.ACC_PROTECTED + Opcodes.ACC_PUBLIC;
            }
        }
        // COMPUTE_MAXS recalculates each method's stack and local sizes. Debug data skipped on
        // read, such as line numbers, is not restored.
        ClassWriter cw = new ClassWriter(ClassWriter.COMPUTE_MAXS | ClassWriter.COMPUTE_FRAMES);
        cn.accept(cw);
        return cw.toByteArray();
    }
}
