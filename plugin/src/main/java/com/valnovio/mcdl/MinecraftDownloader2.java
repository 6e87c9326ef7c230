/*
 * Turns one Minecraft client version into local files. The version manifest supplies the URL of
 * the version's metadata; that metadata yields the client jar, the library jars, the asset index
 * and the main class; the asset index yields each asset object. Each step is a Dependency or
 * JsonDependency whose lambda writes dependency.getPath(), and later steps read earlier ones
 * through these fields. Every downloaded binary is checked against the SHA-1 from the metadata
 * before it is written.
 */
package com.valnovio.mcdl;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonObject;
import com.valnovio.decompiler.Decompiler2;
import com.valnovio.dependency.Dependency;
import com.valnovio.dependency.DependencyUtilities;
import com.valnovio.dependency.JsonDependency;
import com.valnovio.dependency.Lazy;
import com.valnovio.mccustom.constants.Constants;
import com.valnovio.remapper.Remapper2;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.HexFormat;
import java.util.List;

public class MinecraftDownloader2 {
	public static final String VERSION_MANIFEST_URL = "https://piston-meta.mojang.com/mc/game/version_manifest_v2.json";
	public static final String RESOURCES_URL = "https://resources.download.minecraft.net/";
	public final String version;
	
	private static final Gson GSON = new GsonBuilder().setPrettyPrinting().create();
	public final JsonDependency VERSION_MANIFEST_V2;
	public final Lazy<JsonObject> MANIFEST_META;
	public final JsonDependency VERSION_META;
	public final Lazy<Integer> ASSETS_VERSION;
	public final JsonDependency ASSETS_META;
	public final Lazy<String> MAIN_CLASS;

	public final Dependency MINECRAFT_CLIENT;
	public final Dependency LIBRARIES;
	public final Dependency ASSETS;


	public MinecraftDownloader2(String MC_VERSION) {

		this.version = MC_VERSION;

		this.VERSION_MANIFEST_V2 = new JsonDependency("minecraft/" + "manifest.json", DependencyUtilities.download(VERSION_MANIFEST_URL));
		// Picks the first entry of the manifest's versions array whose id equals version, skipping
		// non-object elements; if none matches, findFirst().get() throws NoSuchElementException.
		this.MANIFEST_META = new Lazy<>(() -> VERSION_MANIFEST_V2.asJsonArray("versions").asList().stream().filter(element -> element instanceof JsonObject  object && object.getAsJsonPrimitive("id").getAsString().equals(version)).findFirst().get().getAsJsonObject());
		this.VERSION_META = new JsonDependency("minecraft/" + version + "/" + version + ".json", dependency -> {
			String url = MANIFEST_META.get().getAsJsonPrimitive("url").getAsString();
			String str = new String(DependencyUtilities.readAllBytes(url));
			// The body is parsed and reserialized rather than written raw, so a response that is
			// not a JSON object fails here and the stored file is pretty printed.
			Files.writeString(dependency.getPath(), GSON.toJson(GSON.fromJson(str, JsonObject.class)));
		});
		this.ASSETS_VERSION = new Lazy<>(() -> VERSION_META.asJsonPrimitive("assets").getAsInt());
		// ASSETS_VERSION.get() is called here in the constructor, so the assets value is read from
		// VERSION_META when the object is built, not when ASSETS_META is first resolved.
		this.ASSETS_META = new JsonDependency("minecraft/assets/indexes/" + ASSETS_VERSION.get() + ".json", (dependency -> {
			var obj = VERSION_META.asJsonObject("assetIndex");
			String url = obj.getAsJsonPrimitive("url").getAsString();
			String str = new String(DependencyUtilities.readAllBytes(url));
			Files.writeString(dependency.getPath(), GSON.toJson(GSON.fromJson(str, JsonObject.class)));
		}));
		this.MAIN_CLASS = new Lazy<>(() -> VERSION_META.asJsonPrimitive("mainClass").getAsString());
		this.MINECRAFT_CLIENT = new Dependency("minecraft/" + version + "/" + version + ".jar", dependency -> {
			JsonObject client = VERSION_META.asJsonObject("downloads").getAsJsonObject("client");
			byte[] bytes = DependencyUtilities.readAllBytes(client.getAsJsonPrimitive("url").getAsString());
			// Checked before writing, so a corrupt download throws and its bytes are never written
			// to the target path.
			verifySha1(bytes, client.getAsJsonPrimitive("sha1").getAsString());
			Files.write(dependency.getPath(), bytes);
		});
		this.LIBRARIES = new Dependency("minecraft/" + "libraries", dependency -> {
			List<Library> librariesList = VERSION_META.asJsonArray("libraries").asList().stream().map(x -> GSON.fromJson(x, Library.class)).toList();
			var deps = librariesList.stream().map(library -> {
				// Library files are named by their SHA-1, so two entries with the same hash share
				// one path; every entry must carry downloads.artifact or this lookup fails.
				String path = "minecraft/libraries/" + library.downloads.artifact.sha1 + ".jar";
				return new Dependency(path, libraryDependency -> {
					byte[] bytes = DependencyUtilities.readAllBytes(library.downloads.artifact.url);
					verifySha1(bytes, library.downloads.artifact.sha1);
					Files.write(libraryDependency.getPath(), bytes);
				});
			}).toList();
			for (Dependency dep : deps) {
				dep.lazyResolve();
			}
		}) {
			// Always run the resolver so that each library is checked individually
			@Override
			public boolean exists() {
				return false;
			}
		};
		this.ASSETS = new Dependency("minecraft/assets", (dependency) -> {
			JsonObject objects = ASSETS_META.asJsonObject("objects");
			var objectDependencies = objects.entrySet().stream().map(x -> {
				JsonObject jsonObject = x.getValue().getAsJsonObject();
				String hash = jsonObject.getAsJsonPrimitive("hash").getAsString();
				// Objects go in a folder named after the first two hex characters of their hash,
				// e.g. hash 3f2a… gives 3f/3f2a…, the same layout as the download URL.
				String path = hash.substring(0, 2) + "/" + hash;
				String url = MinecraftDownloader2.RESOURCES_URL + path;
				return new Dependency("minecraft/assets/objects/" + path, objectDependency -> {
					byte[] bytes = DependencyUtilities.readAllBytes(url);
					verifySha1(bytes, hash);
					Files.write(objectDependency.getPath(), bytes);
				});
			}).toList();
			for (var dep : objectDependencies) {
				dep.lazyResolve();
			}
		}) {
			// Always run the resolver so that each asset object is checked individually
			@Override
			public boolean exists() {
				return false;
			}
		};
	}

	/**
	 * Formats the digest with HexFormat.of(), which gives lowercase hex, and compares ignoring
	 * case, so an uppercase expected hash still matches; a null expected hash always fails.
	 * NoSuchAlgorithmException is rethrown as IOException so callers handle one exception type.
	 */
	private static void verifySha1(byte[] bytes, String expected) throws IOException {
		try {
			String actual = HexFormat.of().formatHex(MessageDigest.getInstance("SHA-1").digest(bytes));
			if (expected == null || !actual.equalsIgnoreCase(expected)) {
				throw new IOException("SHA-1 mismatch: expected " + expected + ", got " + actual);
			}
		} catch (NoSuchAlgorithmException e) {
			throw new IOException(e);
		}
	}

	/**
	 * Gson fills these records by field name from each libraries element; the resolver reads only
	 * downloads.artifact.sha1 and url.
	 */
	private record Library(Downloads downloads, String name) {}
	private record Downloads(Artifact artifact){}
	private record Artifact(String path, String sha1, int size, String url){}

	public static void main(String[] args) {
		Constants.ROOT = Path.of("");
		MinecraftDownloader2 mcDownloader = new MinecraftDownloader2("1.20.1");
		// Client and libraries are resolved before the remapper runs, since its remapping lambdas
		// read MINECRAFT_CLIENT and LIBRARIES through getResolvedPath().
		mcDownloader.MINECRAFT_CLIENT.lazyResolve();
		mcDownloader.LIBRARIES.lazyResolve();
		mcDownloader.ASSETS.lazyResolve();
		System.out.println(mcDownloader.MAIN_CLASS.get());
		Remapper2 remapper = new Remapper2(mcDownloader, "1.20.1+build.9");
		remapper.INTERMEDIARY_JAR.lazyResolve();
		remapper.YARN_JAR.lazyResolve();
		Decompiler2 decompiler2 = new Decompiler2(mcDownloader, remapper);
		decompiler2.DECOMPILED_YARN.lazyResolve();
		decompiler2.MC_SRC_PATCHES_DIR.lazyResolve();
	}
}
