/*
 * Turns the downloaded client jar into two remapped jars using Fabric mappings. First the
 * intermediary mappings jar is downloaded, its mappings/mappings.tiny is extracted, and the client
 * is remapped from official to intermediary names. Then the Yarn mappings jar is downloaded and
 * extracted the same way, and the intermediary jar is remapped to named. Each artifact is a
 * Dependency whose lambda reads its predecessors through getResolvedPath() or getResolvedFile().
 * Both remapping steps also take the library jars from the MinecraftDownloader2 passed in.
 */
package com.valnovio.remapper;

import com.valnovio.dependency.Dependency;
import com.valnovio.dependency.DependencyUtilities;
import com.valnovio.mcdl.MinecraftDownloader2;

import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.jar.JarFile;
import java.util.zip.ZipEntry;

import net.fabricmc.mappingio.MappingReader;
import net.fabricmc.mappingio.tree.MemoryMappingTree;
import net.fabricmc.tinyremapper.IMappingProvider;
import net.fabricmc.tinyremapper.NonClassCopyMode;
import net.fabricmc.tinyremapper.OutputConsumerPath;
import net.fabricmc.tinyremapper.TinyRemapper;
import net.fabricmc.tinyremapper.TinyUtils;

public class Remapper2 {
	private final MinecraftDownloader2 MINECRAFT_DOWNLOADER;
	public final Dependency INTERMEDIARY_FILE_JAR;
	public final Dependency INTERMEDIARY;
	public final Dependency INTERMEDIARY_JAR;
	public final Dependency YARN_FILE_JAR;
	public final Dependency YARN;
	public final Dependency YARN_JAR;
	private final String yarnVersion;

	public Remapper2(MinecraftDownloader2 minecraftDownloader, String yarnVersion) {
		this.yarnVersion = yarnVersion;
		this.MINECRAFT_DOWNLOADER = minecraftDownloader;
		this.INTERMEDIARY_FILE_JAR = new Dependency("minecraft/" + minecraftDownloader.version + "/intermediary.jar", DependencyUtilities.download("https://maven.fabricmc.net/net/fabricmc/intermediary/" + minecraftDownloader.version + "/intermediary-" + minecraftDownloader.version + "-v2.jar"));
		this.INTERMEDIARY = new Dependency("minecraft/" + minecraftDownloader.version + "/intermediary.tiny", (dependency -> {
			// Closing the jar also closes the entry stream if reading throws.
			try (JarFile jarFile = new JarFile(INTERMEDIARY_FILE_JAR.getResolvedFile())) {
				// If the jar has no mappings/mappings.tiny entry, getEntry returns null and the
				// following getInputStream call throws.
				ZipEntry mappings = jarFile.getEntry("mappings/mappings.tiny");
				InputStream inputStream = jarFile.getInputStream(mappings);
				byte[] bytes = inputStream.readAllBytes();
				inputStream.close();
				Files.write(dependency.getPath(), bytes);
			}
		}));
		this.INTERMEDIARY_JAR = new Dependency("minecraft/" + minecraftDownloader.version + "/" + minecraftDownloader.version + "-intermediary.jar", (dependency) -> {
			// The tiny file's official column is the source and intermediary the target, matching
			// the names in the downloaded client jar.
			IMappingProvider mappingProvider = TinyUtils.createTinyMappingProvider(INTERMEDIARY.getResolvedPath(), "official", "intermediary");
			TinyRemapper remapper = TinyRemapper.newRemapper().withMappings(mappingProvider).fixPackageAccess(true).rebuildSourceFilenames(true).threads(5).build();
			Path clientJarLoc = minecraftDownloader.MINECRAFT_CLIENT.getResolvedPath();
			try (OutputConsumerPath outputConsumer = new OutputConsumerPath.Builder(dependency.getPath()).build()) {
				// Non-class entries such as resources are copied over, with META-INF adjusted
				// because the original jar's signatures no longer match the remapped classes.
				outputConsumer.addNonClassFiles(clientJarLoc, NonClassCopyMode.FIX_META_INF, remapper);
				remapper.readInputs(clientJarLoc);
				// The library directory goes on the class path so the remapper can resolve
				// supertypes and inherited members that live outside the input jar.
				remapper.readClassPath(clientJarLoc);
				remapper.readClassPath(minecraftDownloader.LIBRARIES.getResolvedPath());
				remapper.apply(outputConsumer);
			} catch (IOException e) {
				// IOException is rethrown unchecked; the finally block still calls finish()
				// whether apply succeeds or fails.
				throw new RuntimeException(e);
			} finally {
				remapper.finish();
			}
		});

		// Only the URL encodes the plus: 1.20.1+build.9 becomes 1.20.1%2Bbuild.9 in the request,
		// while the local file name keeps the plus sign.
		this.YARN_FILE_JAR = new Dependency("minecraft/" + minecraftDownloader.version + "/yarn-" + yarnVersion + "-v2.jar", DependencyUtilities.download(("https://maven.fabricmc.net/net/fabricmc/yarn/" + yarnVersion + "/yarn-" + yarnVersion + "-v2.jar").replace("+", "%2B")));
		this.YARN = new Dependency("minecraft/" + minecraftDownloader.version + "/yarn-" + yarnVersion + "-v2.tiny", (dependency -> {
			try (JarFile jarFile = new JarFile(YARN_FILE_JAR.getResolvedFile())) {
				ZipEntry mappings = jarFile.getEntry("mappings/mappings.tiny");
				InputStream inputStream = jarFile.getInputStream(mappings);
				byte[] bytes = inputStream.readAllBytes();
				inputStream.close();
				Files.write(dependency.getPath(), bytes);
			}
		}));
		this.YARN_JAR = new Dependency("minecraft/" + minecraftDownloader.version + "/" + minecraftDownloader.version + "-yarn-" + yarnVersion + "-v2.jar", (dependency) -> {
			MemoryMappingTree tree = new MemoryMappingTree();
			// The full tree is loaded apart from the mapping provider because
			// RecordComponentFixVisitor looks names up in it by the intermediary namespace id.
			MappingReader.read(YARN.getResolvedPath(), tree);
			IMappingProvider mappingProvider = TinyUtils.createTinyMappingProvider(YARN.getResolvedPath(), "intermediary", "named");
			// Classes extending Record without being marked as records get their components fixed up
			TinyRemapper remapper = TinyRemapper.newRemapper().withMappings(mappingProvider).fixPackageAccess(true).rebuildSourceFilenames(true).threads(5)
					.extraPreApplyVisitor((cls, next) -> cls.isRecord() || !"java/lang/Record".equals(cls.getSuperName()) ? next : new RecordComponentFixVisitor(next, tree, tree.getNamespaceId("intermediary"))).build();
			// The input is the intermediary jar, not the client, so this step needs
			// INTERMEDIARY_JAR resolved first and maps intermediary to named.
			Path clientJarLoc = INTERMEDIARY_JAR.getResolvedPath();
			try (OutputConsumerPath outputConsumer = new OutputConsumerPath.Builder(dependency.getPath()).build()) {
				outputConsumer.addNonClassFiles(clientJarLoc, NonClassCopyMode.FIX_META_INF, remapper);
				remapper.readInputs(clientJarLoc);
				remapper.readClassPath(clientJarLoc);
				remapper.readClassPath(minecraftDownloader.LIBRARIES.getResolvedPath());
				remapper.apply(outputConsumer);
			} catch (IOException e) {
				throw new RuntimeException(e);
			} finally {
				remapper.finish();
			}
		});
	}
}
