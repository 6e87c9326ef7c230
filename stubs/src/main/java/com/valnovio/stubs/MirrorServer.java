// Stand-in for the game's download servers and Fabric's maven, which are not reachable here: a
// local HTTP server on 127.0.0.1 that serves a small fake game version, built at start from a data
// folder (the bundled one, or --data DIR). MirrorHandlerProvider sends the code's https requests
// here while the mccustom.mirror property is set.
package com.valnovio.stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.lang.reflect.InvocationTargetException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.nio.file.FileSystemAlreadyExistsException;
import java.nio.file.FileSystems;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HexFormat;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.stream.Stream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.tools.ToolProvider;

import org.objectweb.asm.ClassReader;
import org.objectweb.asm.ClassVisitor;
import org.objectweb.asm.ClassWriter;
import org.objectweb.asm.Opcodes;
import org.objectweb.asm.RecordComponentVisitor;

public class MirrorServer implements AutoCloseable {
	public static final String PROPERTY = "mccustom.mirror";
	public static final String VERSION = "1.20.1";
	private static final String LIBRARY = "org/example/widgets/1.0/widgets-1.0.jar";

	/** Served bytes by request path; a test may replace an entry to serve other input. */
	public final Map<String, byte[]> files = new ConcurrentHashMap<>();
	private final HttpServer server;

	public MirrorServer(Path data) throws IOException {
		Path work = Files.createTempDirectory("mirror");
		copy(data, work);
		Path library = compile(work.resolve("library"), work.resolve("library-classes"), null);
		Path client = compile(work.resolve("client"), work.resolve("client-classes"), library);
		byte[] libraryJar = jar(Map.of(), library);
		byte[] clientJar = jar(Map.of(), client);
		files.put("/lib/" + LIBRARY, libraryJar);
		files.put("/v1/objects/" + sha1(clientJar) + "/client.jar", clientJar);
		StringBuilder objects = new StringBuilder();
		try (Stream<Path> assets = Files.walk(work.resolve("assets"))) {
			for (Path asset : assets.filter(Files::isRegularFile).sorted().toList()) {
				byte[] bytes = Files.readAllBytes(asset);
				String hash = sha1(bytes);
				files.put("/" + hash.substring(0, 2) + "/" + hash, bytes);
				objects.append(objects.isEmpty() ? "" : ",").append(String.format("\"%s\":{\"hash\":\"%s\",\"size\":%d}", work.resolve("assets").relativize(asset).toString().replace('\\', '/'), hash, bytes.length));
			}
		}
		byte[] index = ("{\"objects\":{" + objects + "}}").getBytes(StandardCharsets.UTF_8);
		String indexUrl = "https://piston-meta.mojang.com/v1/packages/" + sha1(index) + "/5.json";
		files.put(URI.create(indexUrl).getPath(), index);
		// The version JSON has only id, type, mainClass, assets, assetIndex, the client download
		// and one library, whereas Mojang's also lists the server download, the Java version and
		// launch arguments.
		byte[] version = String.format("""
				{"id":"%s","type":"release","mainClass":"c","assets":"5",
				"assetIndex":{"id":"5","sha1":"%s","size":%d,"url":"%s"},
				"downloads":{"client":{"sha1":"%s","size":%d,"url":"https://piston-data.mojang.com/v1/objects/%s/client.jar"}},
				"libraries":[{"name":"org.example:widgets:1.0","downloads":{"artifact":{"path":"%s","sha1":"%s","size":%d,"url":"https://libraries.minecraft.net/lib/%s"}}}]}
				""", VERSION, sha1(index), index.length, indexUrl, sha1(clientJar), clientJar.length, sha1(clientJar), LIBRARY, sha1(libraryJar), libraryJar.length, LIBRARY).getBytes(StandardCharsets.UTF_8);
		String versionUrl = "https://piston-meta.mojang.com/v1/packages/" + sha1(version) + "/" + VERSION + ".json";
		files.put(URI.create(versionUrl).getPath(), version);
		// The manifest lists only this one version and no latest snapshot, whereas Mojang's lists
		// every version and both latest entries.
		files.put("/mc/game/version_manifest_v2.json", String.format("{\"latest\":{\"release\":\"%s\"},\"versions\":[{\"id\":\"%s\",\"type\":\"release\",\"url\":\"%s\",\"sha1\":\"%s\"}]}", VERSION, VERSION, versionUrl, sha1(version)).getBytes(StandardCharsets.UTF_8));
		files.put("/net/fabricmc/intermediary/" + VERSION + "/intermediary-" + VERSION + "-v2.jar", jar(Map.of("mappings/mappings.tiny", Files.readAllBytes(work.resolve("intermediary.tiny"))), null));
		byte[] yarn = jar(Map.of("mappings/mappings.tiny", Files.readAllBytes(work.resolve("yarn.tiny"))), null);
		// Builds 1 and 9, under both the plain and the -v2 names, all get the same jar with one
		// mappings.tiny, while Fabric's maven has separate files per build, with v1 and v2 mapping
		// formats.
		for (String build : new String[]{"+build.1", "+build.9"}) {
			String yarnVersion = VERSION + build;
			files.put("/net/fabricmc/yarn/" + yarnVersion + "/yarn-" + yarnVersion + ".jar", yarn);
			files.put("/net/fabricmc/yarn/" + yarnVersion + "/yarn-" + yarnVersion + "-v2.jar", yarn);
		}
		server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
		server.createContext("/", this::serve);
		server.start();
	}

	/** Starts a server on the bundled data (or the given folder) and points mccustom.mirror at it. */
	public static MirrorServer start(Path data) throws IOException {
		MirrorServer server = new MirrorServer(data != null ? data : bundledData());
		System.setProperty(PROPERTY, server.url());
		return server;
	}

	public String url() {
		return "http://127.0.0.1:" + server.getAddress().getPort();
	}

	@Override
	public void close() {
		server.stop(0);
	}

	/**
	 * MirrorServer [--data DIR] [MAIN_CLASS ARGS...]: with a main class, runs it against the
	 * server and exits when it returns; without, serves until stopped.
	 */
	public static void main(String[] args) throws Throwable {
		Path data = null;
		if (args.length >= 2 && args[0].equals("--data")) {
			data = Path.of(args[1]);
			args = Arrays.copyOfRange(args, 2, args.length);
		}
		MirrorServer server = start(data);
		System.out.println("Mirror serving on " + server.url());
		if (args.length == 0) {
			return;
		}
		try {
			Class.forName(args[0]).getMethod("main", String[].class).invoke(null, (Object) Arrays.copyOfRange(args, 1, args.length));
		} catch (InvocationTargetException e) {
			e.getCause().printStackTrace();
			System.exit(1);
		}
		System.exit(0);
	}

	private void serve(HttpExchange exchange) throws IOException {
		String path = exchange.getRequestURI().getPath();
		byte[] body = files.get(path);
		System.out.println("Mirror: " + (body == null ? 404 : 200) + " " + path);
		exchange.sendResponseHeaders(body == null ? 404 : 200, body == null ? -1 : body.length);
		try (OutputStream out = exchange.getResponseBody()) {
			if (body != null) {
				out.write(body);
			}
		}
	}

	private static Path bundledData() throws IOException {
		try {
			URI uri = MirrorServer.class.getResource("/mirror").toURI();
			if (uri.getScheme().equals("jar")) {
				try {
					FileSystems.newFileSystem(uri, Map.of());
				} catch (FileSystemAlreadyExistsException ignored) {
					// opened by an earlier server
				}
			}
			return Path.of(uri);
		} catch (java.net.URISyntaxException e) {
			throw new IOException(e);
		}
	}

	private static void copy(Path from, Path to) throws IOException {
		try (Stream<Path> walk = Files.walk(from)) {
			for (Path path : walk.toList()) {
				Path target = to.resolve(from.relativize(path).toString());
				if (Files.isDirectory(path)) {
					Files.createDirectories(target);
				} else {
					Files.copy(path, target);
				}
			}
		}
	}

	private static Path compile(Path sources, Path out, Path classPath) throws IOException {
		List<String> args = new ArrayList<>(List.of("-nowarn", "-d", out.toString()));
		if (classPath != null) {
			args.addAll(List.of("-cp", classPath.toString()));
		}
		try (Stream<Path> walk = Files.walk(sources)) {
			walk.filter(p -> p.toString().endsWith(".java")).forEach(p -> args.add(p.toString()));
		}
		if (ToolProvider.getSystemJavaCompiler().run(null, null, null, args.toArray(String[]::new)) != 0) {
			throw new IOException("Could not compile " + sources);
		}
		return out;
	}

	/** The given entries, then every file under classes, with records stripped of their Record attribute. */
	private static byte[] jar(Map<String, byte[]> entries, Path classes) throws IOException {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		try (ZipOutputStream out = new ZipOutputStream(bytes)) {
			for (Map.Entry<String, byte[]> entry : entries.entrySet()) {
				out.putNextEntry(new ZipEntry(entry.getKey()));
				out.write(entry.getValue());
			}
			if (classes != null) {
				try (Stream<Path> walk = Files.walk(classes)) {
					for (Path file : walk.filter(Files::isRegularFile).sorted().toList()) {
						out.putNextEntry(new ZipEntry(classes.relativize(file).toString().replace('\\', '/')));
						out.write(stripRecord(Files.readAllBytes(file)));
					}
				}
			}
		}
		return bytes.toByteArray();
	}

	private static byte[] stripRecord(byte[] bytes) {
		ClassReader reader = new ClassReader(bytes);
		ClassWriter writer = new ClassWriter(0);
		reader.accept(new ClassVisitor(Opcodes.ASM9, writer) {
			@Override
			public RecordComponentVisitor visitRecordComponent(String name, String descriptor, String signature) {
				return null;
			}
		}, 0);
		return writer.toByteArray();
	}

	static String sha1(byte[] bytes) {
		try {
			return HexFormat.of().formatHex(MessageDigest.getInstance("SHA-1").digest(bytes));
		} catch (NoSuchAlgorithmException e) {
			throw new IllegalStateException(e);
		}
	}
}
