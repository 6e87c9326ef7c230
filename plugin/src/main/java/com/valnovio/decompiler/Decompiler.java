package com.valnovio.decompiler;

import com.valnovio.mccustom.constants.Constants;
import com.valnovio.mcdl.MinecraftDownloader;
import com.valnovio.remapper.Remapper;

import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipOutputStream;

import org.benf.cfr.reader.Main;

public class Decompiler {
    /**
     * Yarn version string formed by appending "+build.1" to VERSION, so a VERSION of "1.19" gives
     * "1.19+build.1".
     */
    public static String YARN = MinecraftDownloader.VERSION + "+build.1";
    public static void main(String[] args) throws IOException {
        // The output directory is created before CFR writes into it.
        Constants.ROOT.resolve("minecraft/cfr/decompiled").toFile().mkdirs();
        Remapper.remapJarToIntermediary(MinecraftDownloader.VERSION);
        Remapper.remapJarToYarn(MinecraftDownloader.VERSION, YARN);
        Files.copy(Constants.ROOT.resolve("minecraft/.install/client-named.jar"), Constants.ROOT.resolve("minecraft/.install/remapped.jar"), StandardCopyOption.REPLACE_EXISTING);
        if (!Constants.ROOT.resolve("minecraft/cfr/decompiled/summary.txt").toFile().exists()) {
            Main.main(new String[]{Constants.ROOT.resolve("minecraft/.install/remapped.jar").toAbsolutePath().toString(), "--outputdir", Constants.ROOT.resolve("minecraft/cfr/decompiled").toAbsolutePath().toString()});
        }
        setupMcp();
    }

    /**
     * Builds mcp.jar from remapped.jar without the classes that are to be patched, and seeds their
     * editable and original sources.
     */
    private static void setupMcp() throws IOException {
        ZipFile zipFile = new ZipFile(Constants.ROOT.resolve("minecraft/.install/remapped.jar").toFile());
        Iterator<? extends ZipEntry> zipIt = zipFile.entries().asIterator();
        // Entries go to a temp zip first, so mcp.jar is replaced only after every entry has been
        // written.
        var tempJar = Files.createTempFile(null, ".zip");
        ZipOutputStream out = new ZipOutputStream(new FileOutputStream(tempJar.toFile()));
        while (zipIt.hasNext()) {
            ZipEntry entry = zipIt.next();
            var toBePatched = new ArrayList<String>();
            addToList(toBePatched);
            // Drops the six characters of ".class", so "a/b/C.class" becomes "a/b/C". toBePatched
            // entries must therefore be slash-separated names without an extension.
            if (entry.getName().endsWith(".class") && toBePatched.contains(entry.getName().substring(0, entry.getName().length() - 6))) {
                System.out.println("skipping over patched class :)");
                System.out.println("copying over MCP'd class file");
                var className = entry.getName().substring(0, entry.getName().length() - 6);
                var patchedFile = Constants.ROOT.resolve("minecraft/src/patches/" + className + ".java");
                // An existing patched source is never overwritten, so edits survive reruns.
                if (!patchedFile.toFile().exists()) {
                    patchedFile.getParent().toFile().mkdirs();
                    var content = Files.readString(Constants.ROOT.resolve("minecraft/cfr/decompiled/" + className + ".java"));
                    Files.writeString(patchedFile, content, StandardCharsets.UTF_8);
                }
                var originalFile = Constants.ROOT.resolve("minecraft/mcpatty/original/" + className + ".java");
                // This skips only the copy of the original; the class is left out of the jar
                // either way.
                if (originalFile.toFile().exists()) continue;
                originalFile.getParent().toFile().mkdirs();
                String content = Files.readString(Constants.ROOT.resolve("minecraft/cfr/decompiled/" + className + ".java"));
                Files.writeString(originalFile, content, StandardCharsets.UTF_8);
            } else {
                System.out.println("no");
                // A fresh entry keeps only the name, and the bytes are copied unchanged.
                ZipEntry newEntry = new ZipEntry(entry.getName());
                out.putNextEntry(newEntry);
                out.write(zipFile.getInputStream(entry).readAllBytes());
                out.closeEntry();
            }
        }
        zipFile.close();
        // Closing the stream finishes the zip before the move.
        out.close();
        Constants.ROOT.resolve("minecraft/mcp").toFile().mkdirs();
        Files.move(tempJar, Constants.ROOT.resolve("minecraft/mcp/mcp.jar"), StandardCopyOption.REPLACE_EXISTING);
    }

    private static void addToList(ArrayList<String> toBePatched) {
        toBePatched.addAll(Constants.toBePatched);
    }
}
