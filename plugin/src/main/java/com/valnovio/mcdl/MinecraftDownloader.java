/*
 * Fetches the game's version manifest, the metadata for the version in VERSION, its asset index,
 * client jar and libraries, and writes all of it under a single .install directory. Then it writes
 * a shell script that starts the client. downloadLibrariesMeta must run first: it sets TEMP_DIR,
 * VERSION_META, ASSETS_META and MAIN_CLASS, and every later step reads these static fields.
 * downloadClient and downloadLibraries both download files and append their relative paths to the
 * shared CLASSPATH, in the order they are called. createMacOSExecutable turns that list into the
 * script's -cp argument.
 */
package com.valnovio.mcdl;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.valnovio.dependency.DependencyUtilities;
import com.valnovio.mccustom.constants.Constants;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class MinecraftDownloader {
  public static final String VERSION_MANIFEST_URL = "https://piston-meta.mojang.com/mc/game/version_manifest_v2.json";
  /**
   * This is matched against the id of each manifest entry. Remapper reads it too, to choose its
   * mapping versions, so changing it changes both the download and the remapping.
   */
  public static String VERSION = "1.20.1";
  private static final Gson GSON = new GsonBuilder().setPrettyPrinting().create();
  /**
   * These three JSON objects stay null until downloadLibrariesMeta has run; every other download
   * method dereferences them without a check.
   */
  private static JsonObject VERSION_META;
  private static JsonObject MANIFEST_META;
  private static JsonObject ASSETS_META;
  private static int ASSETS_VERSION;
  public static Path TEMP_DIR;
  /**
   * Entries keep insertion order. When main runs, client.jar is added first and then each library
   * in metadata order, and that becomes the classpath order in run.sh.
   */
  private static final Classpath CLASSPATH = new Classpath();
  public static final String RESOURCES_URL = "https://resources.download.minecraft.net/";
  public static String MAIN_CLASS;

  /**
   * The manifest is looked up by exact id. If no entry matches VERSION, findFirst().get() throws
   * NoSuchElementException before anything else is fetched.
   */
  public static void downloadLibrariesMeta() throws IOException {
    System.out.println("Downloading meta");
    long time = System.currentTimeMillis();

    TEMP_DIR = Constants.ROOT.resolve("minecraft/.install");
    TEMP_DIR.toFile().mkdirs();
    // write version manifest
    Files.write(TEMP_DIR.resolve("version_manifest.json"), DependencyUtilities.readAllBytes(VERSION_MANIFEST_URL));
    // The manifest is parsed back from the copy just saved, so the parsed data and the file on
    // disk are the same bytes.
    JsonObject jsonObject = GSON.fromJson(new String(Files.readAllBytes(TEMP_DIR.resolve("version_manifest.json"))), JsonObject.class);
    // get the version metadata array from the version manifest
    MANIFEST_META = jsonObject
      .getAsJsonArray("versions")
      .asList()
      .stream()
      .filter(a -> a instanceof JsonObject obj && obj.getAsJsonPrimitive("id").getAsString().equals(VERSION))
      .findFirst()
      .get()
      .getAsJsonObject();

    // get the version json url
    String url = MANIFEST_META
      .getAsJsonPrimitive("url")
      .getAsString();

    // get the version json
    String json = new String(DependencyUtilities.readAllBytes(url));
    VERSION_META = GSON.fromJson(json, JsonObject.class);
    // get the assets
    JsonObject assetIndex = VERSION_META.getAsJsonObject("assetIndex");
    url = assetIndex
      .getAsJsonPrimitive("url")
      .getAsString();
    json = new String(DependencyUtilities.readAllBytes(url));
    ASSETS_META = GSON.fromJson(json, JsonObject.class);
    // The asset index is saved under this number as its file name, so the assets value must parse
    // as an int for the write below to happen.
    ASSETS_VERSION = VERSION_META.getAsJsonPrimitive("assets").getAsInt();

    TEMP_DIR.resolve("assets/indexes").toFile().mkdirs();
    // The index is re-serialised with pretty printing, so the saved file's bytes can differ from
    // the downloaded ones.
    Files.writeString(TEMP_DIR.resolve("assets/indexes/" + ASSETS_VERSION + ".json"), GSON.toJson(ASSETS_META));

    // MAIN_CLASS is read later by createMacOSExecutable; it has no value unless this line has run.
    MAIN_CLASS = VERSION_META.getAsJsonPrimitive("mainClass").getAsString();
    System.out.println("Downloaded meta in "+(System.currentTimeMillis()-time)+"ms");
  }

  /**
   * The order is required: the meta step fills the static state, the client and library steps fill
   * CLASSPATH, and only then can the script be written.
   */
  public static void main(String[] args) throws IOException {
    downloadLibrariesMeta();
    downloadClient();
    downloadLibraries();
    createMacOSExecutable();
  }

  /**
   * Classpath entries are relative, such as client.jar and libraries/<sha1>.jar, so run.sh only
   * finds them when it is started with .install as the working directory.
   */
  private static void createMacOSExecutable() throws IOException {
    String cp = CLASSPATH.toUnixString();

    String javaURL = "java";

    StringBuilder shFile = new StringBuilder();
    shFile.append("chmod +x ").append("\""+javaURL+"\"").append("\n");
    shFile.append("\"" + javaURL + "\"");
    shFile.append(" -XstartOnFirstThread");
    shFile.append(" -Xmx3G");
    shFile.append(" ");

    shFile.append("-cp \"");
    shFile.append(cp).append("\" ");
    // With VERSION 1.20.1 the script line ends in: <main class> --accessToken "" --version 1.20.1.
    shFile.append(MAIN_CLASS).append(" --accessToken \"\"").append(" --version ").append(VERSION);
    Files.writeString(TEMP_DIR.resolve("run.sh"), shFile.toString());
  }

  /**
   * Each object is stored content-addressed by its hash. For example, hash ab12… is fetched from
   * RESOURCES_URL + "ab/ab12…" and written to assets/objects/ab/ab12….
   */
  private static void downloadAssets() throws IOException {
    System.out.println("Downloading assets");
    long initialStartTime = System.currentTimeMillis();
    JsonObject objects = ASSETS_META.getAsJsonObject("objects");
    Set<Map.Entry<String, JsonElement>> set = objects.entrySet();
    int i = 1;
    int amount = set.size();
    for (Map.Entry<String, JsonElement> object : set) {
      long downloadTime = System.currentTimeMillis();
      String hash = object.getValue().getAsJsonObject().getAsJsonPrimitive("hash").getAsString();
      String suffix = hash.substring(0,2)+"/"+hash;
      String downloadUrl = RESOURCES_URL + suffix;
      Path downloadPath = TEMP_DIR.resolve("assets/objects/"+suffix);
      // Objects from different two-character prefixes land in different folders, so the parent is
      // created per file.
      downloadPath.toFile().getParentFile().mkdirs();
      Files.write(downloadPath, DependencyUtilities.readAllBytes(downloadUrl));
      System.out.println(MessageFormat.format("Downloaded {2} in {3}ms {0}/{1}", i,amount,object.getKey(),System.currentTimeMillis()-downloadTime));
      i++;
    }
    System.out.println("Downloaded assets in "+(System.currentTimeMillis()-initialStartTime)+"ms");
  }

  /**
   * Every metadata library is downloaded as-is, whatever rules it carries, and is saved flat as
   * <sha1>.jar in libraries.
   */
  private static void downloadLibraries() throws IOException {
    TEMP_DIR.resolve("libraries").toFile().mkdirs();
    System.out.println("Downloading libraries");
    long initialStartTime = System.currentTimeMillis();

    List<Library> librariesList = VERSION_META
      .getAsJsonArray("libraries")
      .asList()
      .stream()
      .map(a -> GSON.fromJson(a, Library.class))
      .toList();
    int i = 1;
    int amount = librariesList.size();
    for (Library library : librariesList) {
      // The entry is added before its download, so if a download throws, CLASSPATH already lists
      // that jar.
      CLASSPATH.addLibrary(library);
      long downloadTime = System.currentTimeMillis();
      String hash = library.downloads.artifact.sha1;
      // This name must match the one built in Classpath.addLibrary, otherwise run.sh would point
      // at files that do not exist.
      String downloadedFileName = hash + ".jar";
      String downloadUrl = library.downloads().artifact().url();
      Path downloadedFilePath = TEMP_DIR.resolve("libraries/" + downloadedFileName);
      Files.write(downloadedFilePath, DependencyUtilities.readAllBytes(downloadUrl));
      System.out.println(MessageFormat.format("Downloaded {2} in {3}ms {0}/{1}", i,amount,library.name(),System.currentTimeMillis()-downloadTime));
      i++;
    }
    System.out.println("Downloaded libraries in "+(System.currentTimeMillis()-initialStartTime)+"ms");
  }

  /**
   * The class holds classpath entries as relative paths and joins them with the platform
   * separator. Rules carries no data, so every entry is kept.
   */
  private static class Classpath {
    private final ArrayList<ConditionalPath> cp = new ArrayList<>();
    public void addLibrary(Library library) {
      cp.add(new ConditionalPath("libraries/" + library.downloads.artifact.sha1 + ".jar", new ConditionalPath.Rules()));
    }
    public void addPath(String path) {
      cp.add(new ConditionalPath(path, new ConditionalPath.Rules()));
    }

    /**
     * For example, ["client.jar", "libraries/a.jar"] gives "client.jar:libraries/a.jar". The
     * trailing separator is removed, so an empty list throws StringIndexOutOfBoundsException.
     */
    public String toUnixString() {
      StringBuilder stringBuilder = new StringBuilder();
      for (ConditionalPath conditionalPath : cp) {
        stringBuilder.append(conditionalPath.path + ":");
      }
      stringBuilder.deleteCharAt(stringBuilder.length()-1);
      return stringBuilder.toString();
    }
    public String toWindowsString() {
      StringBuilder stringBuilder = new StringBuilder();
      for (ConditionalPath conditionalPath : cp) {
        stringBuilder.append(conditionalPath.path + ";");
      }
      stringBuilder.deleteCharAt(stringBuilder.length()-1);
      return stringBuilder.toString();
    }

    private static class ConditionalPath {
      private final String path;
      private final Rules rules;

      public ConditionalPath (String path, Rules rules) {
        this.path = path;
        this.rules = rules;
      }
      private static class Rules {

      }
    }
  }

  /**
   * Because main calls this before downloadLibraries, client.jar is the first classpath entry.
   */
  private static void downloadClient() throws IOException {
    System.out.println("Downloading client");
    // download the client jar
    long time = System.currentTimeMillis();
    String clientJarUrl = VERSION_META
      .getAsJsonObject("downloads")
      .getAsJsonObject("client")
      .getAsJsonPrimitive("url").getAsString();
    Files.write(TEMP_DIR.resolve("client.jar"), DependencyUtilities.readAllBytes(clientJarUrl));
    CLASSPATH.addPath("client.jar");
    System.out.println("Downloaded client in "+(System.currentTimeMillis()-time)+"ms");
  }

  /**
   * Gson fills these records by matching component names to JSON keys, so library JSON without
   * downloads.artifact leaves a null that the code dereferences later.
   */
  private record Library(Downloads downloads, String name) {
  }

  private record Downloads(Artifact artifact) {}
  private record Artifact(String path, String sha1, int size, String url) {}
}
