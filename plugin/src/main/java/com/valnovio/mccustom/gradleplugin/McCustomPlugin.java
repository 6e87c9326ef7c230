package com.valnovio.mccustom.gradleplugin;

import codechicken.diffpatch.cli.DiffOperation;
import codechicken.diffpatch.cli.PatchOperation;

import com.valnovio.decompiler.Decompiler;
import com.valnovio.decompiler.Decompiler2;
import com.valnovio.dependency.Lazy;
import com.valnovio.mccustom.DirUtils;
import com.valnovio.mccustom.RemoveImportInnerclassProcessor;
import com.valnovio.mccustom.constants.Constants;
import com.valnovio.mcdl.MinecraftDownloader;
import com.valnovio.mcdl.MinecraftDownloader2;
import com.valnovio.recompiler.Recompiler;
import com.valnovio.remapper.Remapper;
import com.valnovio.remapper.Remapper2;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;

import net.fabricmc.lorenztiny.TinyMappingFormat;
import net.fabricmc.mappingio.MappingReader;
import net.fabricmc.mappingio.tree.MemoryMappingTree;

import org.cadixdev.mercury.Mercury;
import org.cadixdev.mercury.SourceRewriter;
import org.cadixdev.mercury.remapper.MercuryRemapper;
import org.gradle.api.Plugin;
import org.gradle.api.Project;
import org.gradle.api.plugins.JavaPluginExtension;
import org.gradle.api.plugins.PluginAware;

public class McCustomPlugin implements Plugin<PluginAware> {
	@Override
	public void apply(PluginAware pluginAware) {
		// Only a Project gets the extension and tasks; applying the plugin to any other
		// PluginAware does nothing.
		if (pluginAware instanceof Project project) {
			project.getLogger().info("Hacky tool warning! Expect things to randomly fail!");
			// The name mcCustom is the block that build scripts configure, and the project
			// argument is passed to the McCustomExtensionImpl constructor.
			McCustomExtensionAPI extension = project.getExtensions().create(McCustomExtensionAPI.class, "mcCustom", McCustomExtensionImpl.class, project);
			// These get() calls run during apply and take whatever each property holds at that
			// moment; the Lazy suppliers below read the extension again when they run.
			Constants.ROOT = project.getProjectDir().toPath();
			MinecraftDownloader.VERSION = extension.minecraft().get();
			Constants.toBePatched = extension.patchedClasses().get();
			Decompiler.YARN = extension.yarn().get();
			Lazy<MinecraftDownloader2> minecraftDownloader = new Lazy<>(() -> new MinecraftDownloader2(extension.minecraft().get()));
			Lazy<Remapper2> remapper = new Lazy<>(() -> new Remapper2(minecraftDownloader.get(), extension.yarn().get()));
			Lazy<Decompiler2> decompiler = new Lazy<>(() -> {
				if (!extension.smartSearch().get()) {
					Constants.toBePatched = extension.patchedClasses().get();
				} else {
					Constants.toBePatched = new ArrayList<>();
					for (String patchFile : DirUtils.collect(Constants.ROOT.resolve("patches"))) {
						// Drops the 11-character .java.patch suffix, so a/b/C.java.patch becomes
						// a/b/C; a path shorter than the suffix throws
						// StringIndexOutOfBoundsException.
						String name = patchFile.substring(0, patchFile.length() - (".java.patch".length()));
						MemoryMappingTree tree = new MemoryMappingTree();
						try {
							// The Yarn mapping file is read into a new tree for each patch file,
							// and an IOException becomes a RuntimeException that fails the task.
							MappingReader.read(remapper.get().YARN.getResolvedPath(), tree);
						} catch (IOException e) {
							throw new RuntimeException(e);
						}
						int namedI = tree.getNamespaceId("named");
						int intermediaryI = tree.getNamespaceId("intermediary");
						// Patch names are intermediary, so each is mapped to its named class;
						// replacing dots with slashes keeps the result in a/b/C form.
						String mapped = tree.mapClassName(name, intermediaryI, namedI).replaceAll("\\.", "/");
						Constants.toBePatched.add(mapped);
						System.out.println(Constants.toBePatched);
					}
				}
				Constants.patchAll = false;
				return new Decompiler2(minecraftDownloader.get(), remapper.get());
			});
			project.task("decompileMinecraft", t -> {
				t.setDescription("Decompiles Minecraft");
				t.doFirst(c -> {
					decompiler.get().DECOMPILED_YARN.lazyResolve();
				});
			});
			project.task("setupModifications", t -> {
				t.setDescription("Move classes that will be modified and creates a jar with the modified classes omitted.");
				t.doFirst(c -> {
					try {
						// Any jar left at this path is deleted before lazyResolve is called for
						// it, and a failure to delete stops the task.
						Files.deleteIfExists(decompiler.get().YARN_REMOVED_JAR.getPath());
					} catch (IOException e) {
						throw new RuntimeException(e);
					}
					decompiler.get().YARN_REMOVED_JAR.lazyResolve();
					decompiler.get().MC_SRC_ORIGINAL_DIR.lazyResolve();
					decompiler.get().MC_SRC_PATCHES_DIR.lazyResolve();
				});
			});
			project.task("downloadMinecraft", t -> {
				t.setDescription("Downloads minecraft.");
				t.doFirst(c -> minecraftDownloader.get().MINECRAFT_CLIENT.lazyResolve());
			});
			project.task("downloadLibraries", t -> {
				t.setDescription("Downloads libraries.");
				t.doFirst(c -> minecraftDownloader.get().LIBRARIES.lazyResolve());
			});
			project.task("downloadAssets", t -> {
				t.setDescription("Downloads assets.");
				t.doFirst(c -> minecraftDownloader.get().ASSETS.lazyResolve());
			});
			project.task("setupTools", t -> {
				t.setDescription("Initial setup for McCustom, ONLY RUN ON PROJECT CREATION!!!");
				// finalizedBy runs the listed tasks after this one, which has no action of its
				// own; setupToolsFast uses the same list without downloadAssets.
				t.finalizedBy("downloadMinecraft", "downloadLibraries", "downloadAssets", "decompileMinecraft");
			});
			project.task("setupToolsFast", t -> {
				t.setDescription("Initial setup for McCustom, ONLY RUN ON PROJECT CREATION!!!");
				t.finalizedBy("downloadMinecraft", "downloadLibraries", "decompileMinecraft");
			});

			project.task("generatePatches", t -> {
				// Depends on build so the project's compiled classes exist for the class path
				// below.
				t.dependsOn("build");
				t.doFirst(c -> {
					try {
						final var mercury = new Mercury();
						mercury.getClassPath().add(remapper.get().INTERMEDIARY_JAR.getResolvedPath());
						mercury.setGracefulClasspathChecks(true);
						mercury.getProcessors().add(new RemoveImportInnerclassProcessor());

						var javaExtension = project.getExtensions().getByType(JavaPluginExtension.class);
						// The project must define a configuration named library, because getByName
						// throws if it is missing; its resolved files let library types in the
						// sources resolve.
						for (File file : project.getConfigurations().getByName("library").resolve()) {
							mercury.getClassPath().add(file.toPath());
						}
						mercury.getClassPath().add(decompiler.get().YARN_REMOVED_JAR.getResolvedPath());
						// JDT rejects a class path entry that does not exist, and a project with no
						// sources of its own has no build/classes/java/main even after build.
						if (Files.isDirectory(Constants.ROOT.resolve("build/classes/java/main"))) {
							mercury.getClassPath().add(Constants.ROOT.resolve("build/classes/java/main"));
						}
						// Remap from named to intermediary before diffing
						mercury.getProcessors().add(MercuryRemapper.create(TinyMappingFormat.TINY_2.read(remapper.get().YARN.getPath(), "named", "intermediary")));
						var tempInter = Constants.ROOT.resolve("cache/tempInter");
						mercury.rewrite(decompiler.get().MC_SRC_PATCHES_DIR.getResolvedPath(), tempInter);
						var tempInter2 = Constants.ROOT.resolve("cache/tempInter2");
						mercury.rewrite(decompiler.get().MC_SRC_ORIGINAL_DIR.getResolvedPath(), tempInter2);
						// The originals are the a side and the edited sources the b side, so each
						// patch turns original code into edited code. Patches are written under
						// patches with LF line endings and, since both trees were remapped, they
						// carry intermediary names.
						DiffOperation.builder().aPath(tempInter2).bPath(tempInter).outputPath(Constants.ROOT.resolve("patches")).lineEnding("\n").build().operate();
						DirUtils.deleteDirectory(tempInter2);
						DirUtils.deleteDirectory(tempInter);
					} catch (Exception e) {
						throw new RuntimeException(e);
					}
				});
			});
			project.task("applyPatches", t -> {
				t.doFirst(c -> {
					final var mercury = new Mercury();

					mercury.getClassPath().add(remapper.get().INTERMEDIARY_JAR.getResolvedPath());
					mercury.setGracefulClasspathChecks(true);
					mercury.getProcessors().add(new RemoveImportInnerclassProcessor());
					for (File file : project.getConfigurations().getByName("library").resolve()) {
						mercury.getClassPath().add(file.toPath());
					}
					// The original sources are in named names, so their types resolve only against
					// the named jar.
					mercury.getClassPath().add(decompiler.get().YARN_REMOVED_JAR.getResolvedPath());
					SourceRewriter remapperProcessor = null;
					try {
						remapperProcessor = MercuryRemapper.create(TinyMappingFormat.TINY_2.read(remapper.get().YARN.getPath(), "named", "intermediary"));
					} catch (IOException e) {
						throw new RuntimeException(e);
					}
					mercury.getProcessors().add(remapperProcessor);

					final var tempIn = Constants.ROOT.resolve("cache/tempin");
					final var tempIn2 = Constants.ROOT.resolve("cache/tempin2");
					final var patchesDir = Constants.ROOT.resolve("patches");
					final var patchSrcDir = Constants.ROOT.resolve("patchSrc");
					try {
						try {
							// The first pass maps the named originals to intermediary, which
							// matches the names in the patches.
							mercury.rewrite(decompiler.get().MC_SRC_ORIGINAL_DIR.getResolvedPath(), tempIn);
						} catch (Exception e) {
							throw new RuntimeException(e);
						}

						// Apply patches
						try {
							// Applies the patches to tempIn and writes the result to tempIn2.
							PatchOperation.builder().basePath(tempIn).outputPath(tempIn2).patchesPath(patchesDir).build().operate();
						} catch (IOException e) {
							throw new RuntimeException(e);
						}
						// Apply mappings
						mercury.getProcessors().remove(remapperProcessor);
						try {
							// The named-to-intermediary remapper was removed before this one is
							// added, so the second pass maps intermediary back to named without
							// applying the first mapping again.
							remapperProcessor = MercuryRemapper.create(TinyMappingFormat.TINY_2.read(remapper.get().YARN.getPath(), "intermediary", "named"));
						} catch (IOException e) {
							throw new RuntimeException(e);
						}
						// Source level 17 is set only for the second rewrite, which reads the
						// patched sources.
						mercury.setSourceCompatibility("17");
						mercury.getProcessors().add(remapperProcessor);
						try {
							mercury.rewrite(tempIn2, patchSrcDir);
						} catch (Exception e) {
							throw new RuntimeException(e);
						}
					} catch (Throwable throwable) {
						// Any failure prints FAILED and fails the task; the temp directories are
						// removed in finally.
						System.err.println("FAILED");
						throw new RuntimeException(throwable);
					} finally {
						DirUtils.deleteDirectory(tempIn);
						DirUtils.deleteDirectory(tempIn2);
					}
				});
			});
			project.task("setupMinecraftSubproject", t -> {
				t.setDescription("Sets up the minecraft subproject, will OVERWRITE existing build.gradle!");
				t.doFirst(c -> {
					// Uses the root project's directory, so the file lands at
					// minecraft/build.gradle under the root. mkdirs creates the folder if needed,
					// and writeString replaces any existing file.
					var path = project.getRootDir().toPath().resolve("minecraft/build.gradle");
					path.toFile().getParentFile().mkdirs();
					try {
						Files.writeString(path, Constants.BUILD_GRADLE);
					} catch (IOException e) {
						throw new RuntimeException(e);
					}
				});
			});
			project.task("compileMinecraft", t -> {
				// Depends on the shadowJar task of the :minecraft project, so that subproject must
				// exist.
				t.dependsOn(":minecraft:shadowJar");
				t.doLast(c -> {
					try {
						// Recompiles, then remaps the jar from Yarn to intermediary and from
						// intermediary to official names, using the MinecraftDownloader.VERSION
						// set during apply.
						Recompiler.recompile(project);
						Remapper.remapJarFromYarnToIntermediary(MinecraftDownloader.VERSION, extension.yarn().get());
						Remapper.remapJarFromIntermediaryToOfficial(MinecraftDownloader.VERSION);
						// For version 1.20.1 the copy is build/libs/minecraft-patched-1.20.1.jar.
						// Its source is minecraft/.install/client-patched-official.jar under the
						// project directory, and an existing copy is replaced.
						Path patchedJar = project.getBuildDir().toPath().resolve("libs/minecraft-patched-" + MinecraftDownloader.VERSION + ".jar");
						patchedJar.toFile().getParentFile().mkdirs();
						Files.copy(Constants.ROOT.resolve("minecraft/.install/client-patched-official.jar"), patchedJar, StandardCopyOption.REPLACE_EXISTING);
					} catch (IOException | InterruptedException e) {
						throw new RuntimeException(e);
					}
				});
			});
			project.task("setupDevWorkspace", t -> {
				t.setDescription("Downloads and decompiles minecraft. Also applies all patches.");
				t.finalizedBy("downloadMinecraft", "decompileMinecraft", "applyPatches");
			});
		}
	}
}
