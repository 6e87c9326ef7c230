package com.valnovio.sandbox;

import com.valnovio.tweakloader.transformer.ClassTransformer;

import java.io.IOException;

public class ReplaceClassTransformer implements ClassTransformer {
    @Override
    public boolean shouldTransform(String clazz) {
        return "org.jetbrains.java.decompiler.main.ClassWriter".equals(clazz);
    }

    @Override
    public byte[] transformClass(String clazz, byte[] bytes) {
        try {
            // The leading slash resolves the resource from the classpath root, not this class's
            // package.
            return ReplaceClassTransformer.class.getResourceAsStream("/ClassWriter.class").readAllBytes();
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
    }
}
