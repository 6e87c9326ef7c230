package com.valnovio.decompiler;

import com.valnovio.dependency.Dependency;
import com.valnovio.mcdl.MinecraftDownloader2;
import com.valnovio.remapper.Remapper2;

import java.io.File;
import java.io.PrintStream;
import java.nio.file.Path;
import java.util.Map;
import java.util.Objects;

import org.jetbrains.java.decompiler.main.decompiler.ConsoleDecompiler;
import org.jetbrains.java.decompiler.main.decompiler.PrintStreamLogger;

public class InstanceManager {
    public static void die(Dependency dependency, MinecraftDownloader2 minecraftDownloader, Remapper2 remapper, Path log) {
        try {
            ConsoleDecompiler consoleDecompiler = new ConsoleDecompiler(dependency.getPath().toFile(), Map.of("ind", "\t"), new PrintStreamLogger(new PrintStream(log.toFile())), ConsoleDecompiler.SaveType.FOLDER) {};
            for (File file : Objects.requireNonNull(minecraftDownloader.LIBRARIES.getResolvedFile().listFiles(File::isFile))) {
                consoleDecompiler.addLibrary(file);
            }
            consoleDecompiler.addSource(remapper.YARN_JAR.getResolvedFile());
            consoleDecompiler.decompileContext();
            consoleDecompiler.close();
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }
}
