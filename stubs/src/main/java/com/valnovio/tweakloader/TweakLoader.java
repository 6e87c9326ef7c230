// Stand-in for the maker's tweak loader, which no registry serves: a class loader that hands each
// class's bytes to the given ClassTransformers before defining it, and runs a given main class.
// With -Dtweakloader.dump=DIR it also writes every transformed class there, as loaded.
package com.valnovio.tweakloader;

import com.valnovio.tweakloader.transformer.ClassTransformer;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.net.JarURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.CodeSigner;
import java.security.CodeSource;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class TweakLoader extends URLClassLoader {
	private final List<ClassTransformer> transformers;

	/** Loads the classes of the application class path itself, so that each can be transformed. */
	public TweakLoader(List<ClassTransformer> transformers) {
		super(classPath(), ClassLoader.getPlatformClassLoader());
		this.transformers = transformers;
	}

	/** TweakLoader [--transformer CLASS]... MAIN_CLASS ARGS... */
	public static void main(String[] args) throws Throwable {
		List<ClassTransformer> transformers = new ArrayList<>();
		int i = 0;
		for (; i + 1 < args.length && args[i].equals("--transformer"); i += 2) {
			transformers.add((ClassTransformer) Class.forName(args[i + 1]).getDeclaredConstructor().newInstance());
		}
		try (TweakLoader loader = new TweakLoader(transformers)) {
			loader.loadClass(args[i]).getMethod("main", String[].class).invoke(null, (Object) Arrays.copyOfRange(args, i + 1, args.length));
		}
	}

	@Override
	protected Class<?> findClass(String name) throws ClassNotFoundException {
		String path = name.replace('.', '/') + ".class";
		URL url = findResource(path);
		if (url == null) {
			throw new ClassNotFoundException(name);
		}
		byte[] bytes;
		URL location;
		try (InputStream in = url.openStream()) {
			bytes = in.readAllBytes();
			// the class's code source is the class path entry that holds it, as URLClassLoader gives it
			location = url.openConnection() instanceof JarURLConnection jar ? jar.getJarFileURL() : new URL(url.toString().substring(0, url.toString().length() - path.length()));
			for (ClassTransformer transformer : transformers) {
				if (transformer.shouldTransform(name)) {
					bytes = transformer.transformClass(name, bytes);
					System.out.println("tweakloader: " + name + " transformed by " + transformer.getClass().getName());
					dump(name, bytes);
				}
			}
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
		return defineClass(name, bytes, 0, bytes.length, new CodeSource(location, (CodeSigner[]) null));
	}

	private static void dump(String name, byte[] bytes) throws IOException {
		String dir = System.getProperty("tweakloader.dump");
		if (dir != null) {
			Path file = Path.of(dir, name.replace('.', '/') + ".class");
			Files.createDirectories(file.getParent());
			Files.write(file, bytes);
		}
	}

	private static URL[] classPath() {
		return Arrays.stream(System.getProperty("java.class.path").split(File.pathSeparator)).map(entry -> {
			try {
				return new File(entry).toURI().toURL();
			} catch (MalformedURLException e) {
				throw new IllegalArgumentException(e);
			}
		}).toArray(URL[]::new);
	}
}
