package com.valnovio.decompiler;

import com.valnovio.dependency.Dependency;
import com.valnovio.mccustom.DirUtils;
import com.valnovio.mccustom.constants.Constants;
import com.valnovio.mcdl.MinecraftDownloader2;
import com.valnovio.remapper.Remapper2;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Objects;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipOutputStream;

import org.jetbrains.java.decompiler.main.decompiler.ConsoleDecompiler;
import org.jetbrains.java.decompiler.main.decompiler.PrintStreamLogger;

public class Decompiler2 {
    private final MinecraftDownloader2 minecraftDownloader;
    private final Remapper2 remapper;
    /**
     * Both source folders sit directly under Constants.ROOT, not in the cache folder that
     * String-path dependencies use.
     */
    private final Path mcSrcPatchesDir = Constants.ROOT.resolve("patchSrc");
    private final Path mcSrcUnmodifiedDir = Constants.ROOT.resolve("unmodifiedSrc");
    public final Dependency MC_SRC_ORIGINAL_DIR;
    public final Dependency MC_SRC_PATCHES_DIR;
    public final Dependency DECOMPILED_YARN;
    public final Dependency YARN_REMOVED_JAR;

    public Decompiler2(MinecraftDownloader2 minecraftDownloader, Remapper2 remapper) {
        this.minecraftDownloader = minecraftDownloader;
        this.remapper = remapper;
        // current.log is relative to the working directory and is created here, so a failure to
        // create it throws from the constructor.
        Path log = Path.of("current.log");
        try {
            log.toFile().createNewFile();
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
        DECOMPILED_YARN = new Dependency("minecraft/" + minecraftDownloader.version + "/decompiled", (dependency) -> {
            try {
                ConsoleDecompiler consoleDecompiler = new ConsoleDecompiler(dependency.getPath().toFile(), Map.of("ind", "\t"), new PrintStreamLogger(new PrintStream(log.toFile())), ConsoleDecompiler.SaveType.FOLDER) {};
                // requireNonNull throws if the libraries folder cannot be listed, and the catch
                // below rethrows that as a RuntimeException.
                for (File file : Objects.requireNonNull(minecraftDownloader.LIBRARIES.getResolvedFile().listFiles(File::isFile))) {
                    consoleDecompiler.addLibrary(file);
                }
                consoleDecompiler.addSource(remapper.YARN_JAR.getResolvedFile());
                consoleDecompiler.decompileContext();
                consoleDecompiler.close();
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
        });
        YARN_REMOVED_JAR = new Dependency("minecraft/" + minecraftDownloader.version + "/" + minecraftDownloader.version + "-yarn-dev.jar", (dependency -> {
            DECOMPILED_YARN.lazyResolve();
            ZipFile zipFile = new ZipFile(remapper.YARN_JAR.getResolvedFile());
            Iterator<? extends ZipEntry> zipIt = zipFile.entries().asIterator();
            // The jar is assembled in a temp file and moved in at the end, so a failed run leaves
            // nothing at the target path and is retried next time.
            Path tempJar = Files.createTempFile(null, ".zip");
            ZipOutputStream out = new ZipOutputStream(new FileOutputStream(tempJar.toFile()));
            Map<String, Object> information = new HashMap<>();
            ArrayList<String> classNames = new ArrayList<>();
            information.put("classes", classNames);
            DECOMPILED_YARN.setInformation(information);
            while (zipIt.hasNext()) {
                ZipEntry entry = zipIt.next();
                // With patchAll, no .class entry is copied. Top-level classes are recorded without
                // the suffix, so net/minecraft/Foo.class becomes net/minecraft/Foo, while
                // net/minecraft/Foo$Bar.class is dropped but not listed. Other entries, such as
                // resources, are copied unchanged.
                if (Constants.patchAll) {
                    if (entry.getName().endsWith(".class")) {
                        if (!entry.getName().contains("$")) {
                            classNames.add(entry.getName().substring(0, entry.getName().length() - ".class".length()));
                        }
                    } else {
                        System.out.println("keeping file");
                        var newEntry = new ZipEntry(entry.getName());
                        out.putNextEntry(newEntry);
                        out.write(zipFile.getInputStream(entry).readAllBytes());
                        out.closeEntry();
                    }
                } else {
                    // Otherwise only classes named in Constants.toBePatched are dropped, matched
                    // on the full path without .class. Inner classes are kept unless they are
                    // listed themselves. The list is rebuilt for each entry.
                    ArrayList<String> toBePatched = new ArrayList<>();
                    addToList(toBePatched);
                    if (entry.getName().endsWith(".class")) {
                        if (toBePatched.contains(entry.getName().substring(0, entry.getName().length() - ".class".length())))
                            continue;
                    }

                    System.out.println("keeping file");
                    var newEntry = new ZipEntry(entry.getName());
                    out.putNextEntry(newEntry);
                    out.write(zipFile.getInputStream(entry).readAllBytes());
                    out.closeEntry();
                }
            }
            zipFile.close();
            out.close();
            Files.move(tempJar, dependency.getPath(), StandardCopyOption.REPLACE_EXISTING);
        }));
        MC_SRC_ORIGINAL_DIR = new Dependency(mcSrcUnmodifiedDir, (dependency -> {
            DECOMPILED_YARN.lazyResolve();
            dependency.getFile().mkdirs();
            if (!Constants.patchAll) {
                ArrayList<String> toBePatched = new ArrayList<>();
                addToList(toBePatched);
                for (String s : toBePatched) {
                    var innerDep = new Dependency(dependency.getPath().resolve(s + ".java"), (d) -> {
                        System.out.println("copied to " + d.getPath());
                        Files.copy(DECOMPILED_YARN.getPath().resolve(s + ".java"), d.getPath(), StandardCopyOption.REPLACE_EXISTING);
                    });
                    innerDep.lazyResolve();
                }
            } else {
                // The class list is kept only in memory, so a dev jar that this run did not build
                // is built again to fill it.
                if (DECOMPILED_YARN.getInformation() == null) {
                    Files.deleteIfExists(YARN_REMOVED_JAR.getPath());
                    YARN_REMOVED_JAR.lazyResolve();
                }
                for (String s : (ArrayList<String>) DECOMPILED_YARN.getInformation().get("classes")) {
                    var innerDep = new Dependency(dependency.getPath().resolve(s + ".java"), (d) -> {
                        System.out.println("copied to " + d.getPath());
                        Files.copy(DECOMPILED_YARN.getPath().resolve(s + ".java"), d.getPath(), StandardCopyOption.REPLACE_EXISTING);
                    });
                    innerDep.lazyResolve();
                }
            }
        })) {
            // always re-resolved
            @Override
            public boolean exists() {
                return false;
            }

            // No folders are made before the resolver runs; the resolver creates the whole folder
            // itself with mkdirs.
            @Override
            protected void mkdirs() {

            }
        };
        MC_SRC_PATCHES_DIR = new Dependency(mcSrcPatchesDir, (dependency) -> {
            MC_SRC_ORIGINAL_DIR.lazyResolve();
            dependency.getFile().mkdirs();
            ArrayList<String> toBePatched = null;
            if (Constants.patchAll) {
                toBePatched = (ArrayList<String>)DECOMPILED_YARN.getInformation().get("classes");
            } else  {
                toBePatched = new ArrayList<>();
            }
            addToList(toBePatched);
            for (var s : toBePatched) {
                var innerDep = new Dependency(dependency.getPath().resolve(s + ".java"), (d) -> {
                    Files.copy(MC_SRC_ORIGINAL_DIR.getPath().resolve(s + ".java"), d.getPath(), StandardCopyOption.REPLACE_EXISTING);
                });
                innerDep.lazyResolve();
            }
            // Every entry that DirUtils.collect returns for unmodifiedSrc is then resolved against
            // both folders and copied if it is missing.
            for (String s : DirUtils.collect(MC_SRC_ORIGINAL_DIR.getPath())) {
                var innerDep = new Dependency(dependency.getPath().resolve(s), (d) -> {
                    Files.copy(MC_SRC_ORIGINAL_DIR.getPath().resolve(s), d.getPath(), StandardCopyOption.REPLACE_EXISTING);
                });
                innerDep.lazyResolve();
            }
        }) {
            // always re-resolved
            @Override
            public boolean exists() {
                return false;
            }

            // Same as above: the resolver makes the folder itself.
            @Override
            protected void mkdirs() {

            }
        };
    }

    /**
     * Appends every entry of Constants.toBePatched to the given list and keeps what the list
     * already holds.
     */
    private static void addToList(ArrayList<String> toBePatched) {
        toBePatched.addAll(Constants.toBePatched);
    }
}
