/*
 * Represents a file or folder that is produced on first use. A Resolver builds it at a fixed path,
 * and lazyResolve runs that resolver only while nothing exists there. getResolvedPath,
 * getResolvedFile, getBytes and getString resolve first; getPath and getFile do not. Subclasses
 * can override exists to force a rerun on every call, and mkdirs to change what is created before
 * the resolver runs.
 */
package com.valnovio.dependency;

import com.valnovio.mccustom.constants.Constants;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Map;

public class Dependency {
    private final String path;
    private final Path backingPath;
    private final Resolver resolver;
    /**
     * Kept only in memory. It stays null until a resolver sets it, even when the file is already
     * on disk.
     */
    private Map<String, Object> information;

    public Dependency(String path, Resolver resolver) {
        this.path = path;
        this.backingPath = Constants.ROOT.resolve("cache").resolve(this.path);
        this.resolver = resolver;
    }

    public void setInformation(Map<String, Object> information) {
        this.information = information;
    }

    public Map<String, Object> getInformation() {
        return information;
    }

    /**
     * A Path is used as given, not placed under the cache folder.
     */
    public Dependency(Path path, Resolver resolver) {
        this.path = path.toString();
        this.backingPath = path;
        this.resolver = resolver;
    }

    public Path getPath() {
        return backingPath;
    }

    public File getFile() {
        return backingPath.toFile();
    }

    public Path getResolvedPath() {
        lazyResolve();
        return backingPath;
    }

    public File getResolvedFile() {
        lazyResolve();
        return backingPath.toFile();
    }

    public byte[] getBytes() {
        lazyResolve();
        try {
            return Files.readAllBytes(backingPath);
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
    }

    public String getString() {
        lazyResolve();
        try {
            return Files.readString(backingPath, StandardCharsets.UTF_8);
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Returns true when the target already existed and false when the resolver had to run. False
     * therefore does not mean failure; a failure throws instead.
     */
    public boolean lazyResolve() {
        if (!exists()) {
            resolve();
            return false;
        }
        return true;
    }
    /**
     * Parent folders are made before the resolver runs. Any Throwable it throws is wrapped in a
     * RuntimeException, and the timing line is printed only on success.
     */
    private void resolve() {
        long time = System.currentTimeMillis();
        mkdirs();
        try {
            resolver.resolve(this);
        } catch (Throwable e) {
            throw new RuntimeException(e);
        }
        System.out.println("Resolved " + path + " in " + (System.currentTimeMillis() - time) + "ms.");
    }

    /**
     * Checks only that the file or folder is present, not that its contents are complete.
     */
    public boolean exists() {
        return backingPath.toFile().exists();
    }

    /**
     * Creates only the parent folders, so a resolver that produces a folder must create that
     * folder itself or leave it to its tool.
     */
    protected void mkdirs() {
        backingPath.toFile().getParentFile().mkdirs();
    }

    public interface Resolver {
        void resolve(Dependency dependency) throws Throwable;
    }
}
