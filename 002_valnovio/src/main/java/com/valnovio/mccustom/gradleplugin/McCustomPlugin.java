package com.valnovio.mccustom.gradleplugin;

import com.valnovio.decompiler.Decompiler;
import com.valnovio.diff.api.DiffApi;
import com.valnovio.mccustom.constants.Constants;
import com.valnovio.mcdl.MinecraftDownloader;
import com.valnovio.patch.api.PatchApi;
import com.valnovio.recompiler.Recompiler;
import com.valnovio.remapper.Remapper;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.List;

import org.gradle.api.Plugin;
import org.gradle.api.Project;
import org.gradle.api.Task;
import org.gradle.api.plugins.PluginAware;

public class McCustomPlugin implements Plugin<PluginAware> {

    @Override
    public void apply(PluginAware pluginAware) {
        // Applying the plugin to anything other than a Project does nothing.
        if (pluginAware instanceof Project project) {
            McCustomExtensionAPI extension = project.getExtensions().create(McCustomExtensionAPI.class, "mcCustom", McCustomExtensionImpl.class, project);

            MinecraftDownloader.VERSION = extension.minecraft().get();
            Constants.toBePatched = extension.patchedClasses().get();
            Decompiler.YARN = extension.yarn().get();
            Constants.ROOT = project.getRootDir().toPath();

            project.task("decompileMinecraft", task -> {
                task.setDescription("Decompiles Minecraft");
                task.doFirst(ignored -> {
                    try {
                        // Read again at execution, after the build script has set patchedClasses.
                        Constants.toBePatched = extension.patchedClasses().get();
                        Decompiler.main(new String[0]);
                    } catch (IOException e) {
                        // Action cannot throw checked exceptions, so the IOException is wrapped.
                        throw new RuntimeException(e);
                    }
                });
            });

            project.task("setupMinecraftSubproject", task -> {
                task.setDescription("Sets up the minecraft subproject, will OVERWRITE existing build.gradle!");
                task.doFirst(ignored -> {
                    // Always replaces minecraft/build.gradle with Constants.BUILD_GRADLE.
                    var path = project.getRootDir().toPath().resolve("minecraft/build.gradle");
                    path.toFile().getParentFile().mkdirs();
                    try {
                        Files.writeString(path, Constants.BUILD_GRADLE);
                    } catch (IOException e) {
                        throw new RuntimeException(e);
                    }
                });
            });

            project.task("downloadMinecraft", task -> {
                task.setDescription("Downloads minecraft.");
                task.doFirst(ignored -> {
                    try {
                        MinecraftDownloader.main(new String[0]);
                    } catch (IOException e) {
                        throw new RuntimeException(e);
                    }
                });
            });

            project.task("setupTools", task -> {
                task.setDescription("Initial setup for McCustom, ONLY RUN ON PROJECT CREATION!!!");
                // Has no action of its own; it only triggers the three tasks.
                task.finalizedBy("downloadMinecraft", "decompileMinecraft", "setupMinecraftSubproject");
            });

            project.task("compileMinecraft", task -> {
                // The :minecraft subproject is the one built from Constants.BUILD_GRADLE.
                task.dependsOn(":minecraft:shadowJar");
                task.doLast(ignored -> {
                    try {
                        Recompiler.recompile(project);
                        // Remapping is done in this order: yarn to intermediary, then intermediary
                        // to official. The official jar is copied into build/libs as
                        // minecraft-patched-VERSION.jar.
                        Remapper.remapJarFromYarnToIntermediary(MinecraftDownloader.VERSION, extension.yarn().get());
                        Remapper.remapJarFromIntermediaryToOfficial(MinecraftDownloader.VERSION);
                        Path q = project.getBuildDir().toPath().resolve("libs/minecraft-patched-" + MinecraftDownloader.VERSION + ".jar");
                        q.toFile().getParentFile().mkdirs();
                        Files.copy(Constants.ROOT.resolve("minecraft/.install/client-patched-official.jar"), q, StandardCopyOption.REPLACE_EXISTING);
                    } catch (IOException | InterruptedException e) {
                        throw new RuntimeException(e);
                    }
                });
            });

            project.task("generatePatches", task -> {
                task.doFirst(ignored -> {
                    // Compares the untouched CFR originals with the edited src/patches and writes
                    // the diffs to ROOT/patches.
                    DiffApi.newInstance().diffDirectories(Constants.ROOT.resolve("minecraft/mcpatty/original"), Constants.ROOT.resolve("minecraft/src/patches"), Constants.ROOT.resolve("patches"));
                });
            });

            project.task("applyPatches", task -> {
                task.doFirst(ignored -> {
                    PatchApi.newInstance().patchDirectory(Constants.ROOT.resolve("minecraft/mcpatty/original"), Constants.ROOT.resolve("patches"), Constants.ROOT.resolve("minecraft/src/patches"));
                });
            });

            project.task("setupDevWorkspace", task -> {
                task.setDescription("Downloads and decompiles minecraft. Also applies all patches.");
                task.finalizedBy("downloadMinecraft", "decompileMinecraft", "applyPatches");
            });
        }
    }
}
