/*
 * Converts the client jar between mapping namespaces with the tiny-remapper library. Each method
 * downloads a mappings jar from Fabric's Maven, writes its mappings.tiny into .install, remaps one
 * fixed input jar there, and writes one fixed output jar. The forward chain is client.jar to
 * client-intermediary.jar to client-named.jar. The reverse chain is client-patched-yarn.jar to
 * client-patched-intermediary.jar to client-patched-official.jar. Each step reads the file the
 * previous step wrote, so each chain must run in order.
 */
package com.valnovio.remapper;

import com.valnovio.dependency.DependencyUtilities;
import com.valnovio.mccustom.constants.Constants;
import com.valnovio.mcdl.MinecraftDownloader;

import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.util.jar.JarFile;
import java.util.zip.ZipEntry;

import net.fabricmc.tinyremapper.IMappingProvider;
import net.fabricmc.tinyremapper.NonClassCopyMode;
import net.fabricmc.tinyremapper.OutputConsumerPath;
import net.fabricmc.tinyremapper.TinyRemapper;
import net.fabricmc.tinyremapper.TinyUtils;

public class Remapper {
  public static void main(String[] args) throws IOException {
    final String mcVer = MinecraftDownloader.VERSION;
    // official -> intermediary -> named
    remapJarToIntermediary(mcVer);
    // The yarn build string is the game version plus "+build.1", for example 1.20.1+build.1.
    remapJarToYarn(mcVer, mcVer + "+build.1");
  }

  /**
   * The mapping file is rewritten on every call, with CREATE and TRUNCATE_EXISTING, so it always
   * holds the mappings for the version passed in.
   */
  public static void remapJarToIntermediary(String version) throws IOException {
    Path versionDir = Constants.ROOT.resolve("minecraft/.install");
    Path intermediaryMappings = versionDir.resolve("intermediary.tiny");
    byte[] intermediaryBytes = downloadIntermediary(version);

    Files.write(intermediaryMappings, intermediaryBytes, StandardOpenOption.CREATE, StandardOpenOption.TRUNCATE_EXISTING);
    Path clientJarLoc = versionDir.resolve("client.jar");
    IMappingProvider mappingProvider = TinyUtils.createTinyMappingProvider(versionDir.resolve("intermediary.tiny"), "official", "intermediary");
    TinyRemapper remapper = TinyRemapper
      .newRemapper().withMappings(mappingProvider)
      .fixPackageAccess(true)
      .rebuildSourceFilenames(true)
      .threads(5).build();

    // The input jar is read both as input and as classpath, together with the libraries directory,
    // so that types referenced from those jars can be resolved during remapping. Non-class files
    // are copied with their META-INF fixed.
    try (OutputConsumerPath outputConsumer = new OutputConsumerPath.Builder(versionDir.resolve("client-intermediary.jar")).build()) {
      outputConsumer.addNonClassFiles(clientJarLoc, NonClassCopyMode.FIX_META_INF, remapper);
      remapper.readInputs(clientJarLoc);
      remapper.readClassPath(clientJarLoc);
      remapper.readClassPath(Constants.ROOT.resolve("minecraft/.install/libraries"));
      remapper.apply(outputConsumer);
    } catch (IOException e) {
      // IOExceptions from the output jar are rethrown unchecked, so callers see a RuntimeException
      // rather than the declared IOException.
      throw new RuntimeException(e);
    } finally {
      // This runs in finally, so the remapper is finished whether the remap succeeds or throws.
      remapper.finish();
    }
  }

  /**
   * This needs client-intermediary.jar from remapJarToIntermediary and maps the intermediary names
   * to named.
   */
  public static void remapJarToYarn(String version, String yarn) throws IOException {
    Path versionDir = Constants.ROOT.resolve("minecraft/.install");
    Path yarnMappings = versionDir.resolve("yarn.tiny");
    byte[] yarnBytes = downloadYarn(yarn);
    Files.write(yarnMappings, yarnBytes, StandardOpenOption.CREATE, StandardOpenOption.TRUNCATE_EXISTING);
    Path clientJarLoc = versionDir.resolve("client-intermediary.jar");
    IMappingProvider mappingProvider = TinyUtils.createTinyMappingProvider(versionDir.resolve("yarn.tiny"), "intermediary", "named");
    TinyRemapper remapper = TinyRemapper
      .newRemapper().withMappings(mappingProvider)
      .fixPackageAccess(true)
      .rebuildSourceFilenames(true)
      .threads(5).build();

    try (OutputConsumerPath outputConsumer = new OutputConsumerPath.Builder(versionDir.resolve("client-named.jar")).build()) {
      outputConsumer.addNonClassFiles(clientJarLoc, NonClassCopyMode.FIX_META_INF, remapper);
      remapper.readInputs(clientJarLoc);
      remapper.readClassPath(clientJarLoc);
      remapper.readClassPath(Constants.ROOT.resolve("minecraft/.install/libraries"));
      remapper.apply(outputConsumer);
    } catch (IOException e) {
      throw new RuntimeException(e);
    } finally {
      remapper.finish();
    }
  }

  /**
   * This maps named to intermediary, the reverse of remapJarToYarn, and reads
   * client-patched-yarn.jar as its input. The version argument is not read.
   */
  public static void remapJarFromYarnToIntermediary(String version, String yarn) throws IOException {
    Path versionDir = Constants.ROOT.resolve("minecraft/.install");
    Path yarnMappings = versionDir.resolve("yarn.tiny");
    byte[] yarnBytes = downloadYarn(yarn);
    Files.write(yarnMappings, yarnBytes, StandardOpenOption.CREATE, StandardOpenOption.TRUNCATE_EXISTING);
    Path clientJarLoc = versionDir.resolve("client-patched-yarn.jar");
    IMappingProvider mappingProvider = TinyUtils.createTinyMappingProvider(versionDir.resolve("yarn.tiny"), "named", "intermediary");
    TinyRemapper remapper = TinyRemapper
      .newRemapper().withMappings(mappingProvider)
      .fixPackageAccess(true)
      .rebuildSourceFilenames(true)
      .threads(5).build();

    try (OutputConsumerPath outputConsumer = new OutputConsumerPath.Builder(versionDir.resolve("client-patched-intermediary.jar")).build()) {
      outputConsumer.addNonClassFiles(clientJarLoc, NonClassCopyMode.FIX_META_INF, remapper);
      remapper.readInputs(clientJarLoc);
      remapper.readClassPath(clientJarLoc);
      remapper.readClassPath(Constants.ROOT.resolve("minecraft/.install/libraries"));
      remapper.apply(outputConsumer);
    } catch (IOException e) {
      throw new RuntimeException(e);
    } finally {
      remapper.finish();
    }
  }

  /**
   * This maps intermediary to official and reads client-patched-intermediary.jar from
   * remapJarFromYarnToIntermediary, producing client-patched-official.jar.
   */
  public static void remapJarFromIntermediaryToOfficial(String version) throws IOException {
    Path versionDir = Constants.ROOT.resolve("minecraft/.install");
    Path intermediaryMappings = versionDir.resolve("intermediary.tiny");
    byte[] intermediaryBytes = downloadIntermediary(version);
    Files.write(intermediaryMappings, intermediaryBytes, StandardOpenOption.CREATE, StandardOpenOption.TRUNCATE_EXISTING);
    Path clientJarLoc = versionDir.resolve("client-patched-intermediary.jar");
    IMappingProvider mappingProvider = TinyUtils.createTinyMappingProvider(versionDir.resolve("intermediary.tiny"), "intermediary", "official");
    TinyRemapper remapper = TinyRemapper
      .newRemapper().withMappings(mappingProvider)
      .fixPackageAccess(true)
      .rebuildSourceFilenames(true)
      .threads(5).build();

    try (OutputConsumerPath outputConsumer = new OutputConsumerPath.Builder(versionDir.resolve("client-patched-official.jar")).build()) {
      outputConsumer.addNonClassFiles(clientJarLoc, NonClassCopyMode.FIX_META_INF, remapper);
      remapper.readInputs(clientJarLoc);
      remapper.readClassPath(clientJarLoc);
      remapper.readClassPath(Constants.ROOT.resolve("minecraft/.install/libraries"));
      remapper.apply(outputConsumer);
    } catch (IOException e) {
      throw new RuntimeException(e);
    } finally {
      remapper.finish();
    }
  }

  /**
   * The mappings jar goes through a temporary file because JarFile needs a file. Only
   * mappings/mappings.tiny is returned, as bytes.
   */
  private static byte[] downloadIntermediary(String version) throws IOException {
    String url = "https://maven.fabricmc.net/net/fabricmc/intermediary/"+version+"/intermediary-"+version+"-v2.jar";
    byte[] bytes = DependencyUtilities.readAllBytes(url);
    Path intermediaryJarPath = Files.createTempFile(null, ".jar");
    Files.write(intermediaryJarPath, bytes);
    try (JarFile jarFile = new JarFile(intermediaryJarPath.toFile())) {
      ZipEntry mappings = jarFile.getEntry("mappings/mappings.tiny");
      InputStream entryStream = jarFile.getInputStream(mappings);
      byte[] entryBytes = entryStream.readAllBytes();
      entryStream.close();
      return entryBytes;
    } finally {
      // The temporary jar is deleted in finally, so it is removed even when extraction fails.
      Files.delete(intermediaryJarPath);
    }
  }

  /**
   * This works like downloadIntermediary, but the version is a full yarn build string and the
   * artifact name has no suffix.
   */
  private static byte[] downloadYarn(String version) throws IOException {
    String url = "https://maven.fabricmc.net/net/fabricmc/yarn/"+version+"/yarn-"+version+".jar";
    url.replace("+", "%2B");
    byte[] bytes = DependencyUtilities.readAllBytes(url);
    Path yarnJarPath = Files.createTempFile(null, ".jar");
    Files.write(yarnJarPath, bytes);
    try (JarFile jarFile = new JarFile(yarnJarPath.toFile())) {
      ZipEntry mappings = jarFile.getEntry("mappings/mappings.tiny");
      InputStream entryStream = jarFile.getInputStream(mappings);
      byte[] entryBytes = entryStream.readAllBytes();
      entryStream.close();
      return entryBytes;
    } finally {
      Files.delete(yarnJarPath);
    }
  }
}
