// Stand-in for tiny-remapper's TinyRemapper (not served by any registry here): renames classes,
// fields, methods and record components of the input classes with ASM's ClassRemapper, looking
// members up through the superclasses and interfaces of the inputs and the class path.
package net.fabricmc.tinyremapper;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Deque;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.function.BiConsumer;
import java.util.stream.Stream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import org.objectweb.asm.ClassReader;
import org.objectweb.asm.ClassVisitor;
import org.objectweb.asm.ClassWriter;
import org.objectweb.asm.FieldVisitor;
import org.objectweb.asm.MethodVisitor;
import org.objectweb.asm.Opcodes;
import org.objectweb.asm.commons.ClassRemapper;
import org.objectweb.asm.commons.Remapper;

public final class TinyRemapper {
	private final IMappingProvider mappings;
	private final boolean fixPackageAccess;
	private final boolean rebuildSourceFilenames;
	private final ExecutorService threads;
	private final PreApplyVisitor preApplyVisitor;
	private final Map<String, byte[]> inputs = Collections.synchronizedMap(new LinkedHashMap<>());
	private final Map<String, InputClass> hierarchy = new ConcurrentHashMap<>();
	private final Remapper names = new Remapper() {
		@Override
		public String map(String internalName) {
			String mapped = mappings.classes().get(internalName);
			int inner = internalName.lastIndexOf('$');
			if (mapped == null && inner > 0) {
				return map(internalName.substring(0, inner)) + internalName.substring(inner);
			}
			return mapped != null ? mapped : internalName;
		}

		@Override
		public String mapMethodName(String owner, String name, String descriptor) {
			return name.startsWith("<") ? name : lookup(owner, name + descriptor, name);
		}

		@Override
		public String mapFieldName(String owner, String name, String descriptor) {
			return lookup(owner, name + ":" + descriptor, name);
		}

		@Override
		public String mapRecordComponentName(String owner, String name, String descriptor) {
			return mapFieldName(owner, name, descriptor);
		}
	};

	private TinyRemapper(Builder builder) {
		this.mappings = builder.mappings;
		this.fixPackageAccess = builder.fixPackageAccess;
		this.rebuildSourceFilenames = builder.rebuildSourceFilenames;
		this.threads = Executors.newFixedThreadPool(builder.threads);
		this.preApplyVisitor = builder.preApplyVisitor;
	}

	public static Builder newRemapper() {
		return new Builder();
	}

	/** A jar, or a folder of jars, whose classes are remapped. */
	public void readInputs(Path path) {
		read(path, true);
	}

	/** A jar, or a folder of jars, whose classes are only looked at for inherited members. */
	public void readClassPath(Path path) {
		read(path, false);
	}

	public void apply(BiConsumer<String, byte[]> output) {
		List<Future<?>> jobs = new ArrayList<>();
		for (byte[] bytes : List.copyOf(inputs.values())) {
			jobs.add(threads.submit(() -> {
				ClassWriter writer = new ClassWriter(0);
				ClassVisitor remap = new AccessFixingRemapper(writer);
				ClassReader reader = new ClassReader(bytes);
				reader.accept(preApplyVisitor == null ? remap : preApplyVisitor.insert(hierarchy.get(reader.getClassName()), remap), 0);
				output.accept(names.map(reader.getClassName()) + ".class", writer.toByteArray());
			}));
		}
		for (Future<?> job : jobs) {
			try {
				job.get();
			} catch (InterruptedException | ExecutionException e) {
				throw new RuntimeException(e);
			}
		}
	}

	/** Releases the worker threads. */
	public void finish() {
		threads.shutdown();
	}

	private String lookup(String owner, String member, String name) {
		Deque<String> owners = new ArrayDeque<>(List.of(owner));
		Set<String> seen = new HashSet<>();
		while (!owners.isEmpty()) {
			String current = owners.poll();
			if (!seen.add(current)) {
				continue;
			}
			String mapped = mappings.members().get(current + "." + member);
			if (mapped != null) {
				return mapped;
			}
			InputClass cls = hierarchy.get(current);
			if (cls != null) {
				if (cls.superName != null) {
					owners.add(cls.superName);
				}
				owners.addAll(List.of(cls.interfaces));
			}
		}
		return name;
	}

	private void read(Path path, boolean input) {
		try {
			if (Files.isDirectory(path)) {
				try (Stream<Path> jars = Files.list(path)) {
					for (Path jar : jars.filter(p -> p.toString().endsWith(".jar")).sorted().toList()) {
						read(jar, input);
					}
				}
				return;
			}
			try (ZipFile zip = new ZipFile(path.toFile())) {
				for (Enumeration<? extends ZipEntry> it = zip.entries(); it.hasMoreElements(); ) {
					ZipEntry entry = it.nextElement();
					if (!entry.getName().endsWith(".class")) {
						continue;
					}
					byte[] bytes = zip.getInputStream(entry).readAllBytes();
					ClassReader reader = new ClassReader(bytes);
					InputClass cls = new InputClass(reader);
					hierarchy.putIfAbsent(cls.name, cls);
					if (input) {
						inputs.put(cls.name, bytes);
					}
				}
			}
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
	}

	/** Opens package-private classes and members when asked, and renames the source file after the class. */
	private class AccessFixingRemapper extends ClassRemapper {
		AccessFixingRemapper(ClassVisitor next) {
			super(next, names);
		}

		private int fix(int access) {
			// In this stub every class, inner-class entry, field and method other than the static
			// initializer that has none of the public, protected or private flags becomes public
			// when the option is on, while tiny-remapper opens only those that its analysis finds
			// are reached from another package.
			return fixPackageAccess && (access & (Opcodes.ACC_PUBLIC | Opcodes.ACC_PROTECTED | Opcodes.ACC_PRIVATE)) == 0 ? access | Opcodes.ACC_PUBLIC : access;
		}

		@Override
		public void visit(int version, int access, String name, String signature, String superName, String[] interfaces) {
			super.visit(version, fix(access), name, signature, superName, interfaces);
		}

		@Override
		public void visitSource(String source, String debug) {
			if (rebuildSourceFilenames) {
				String mapped = names.map(className);
				String outer = mapped.substring(mapped.lastIndexOf('/') + 1).split("\\$")[0];
				source = outer + ".java";
			}
			super.visitSource(source, debug);
		}

		@Override
		public void visitInnerClass(String name, String outerName, String innerName, int access) {
			super.visitInnerClass(name, outerName, innerName, fix(access));
		}

		@Override
		public FieldVisitor visitField(int access, String name, String descriptor, String signature, Object value) {
			return super.visitField(fix(access), name, descriptor, signature, value);
		}

		@Override
		public MethodVisitor visitMethod(int access, String name, String descriptor, String signature, String[] exceptions) {
			return super.visitMethod(name.equals("<clinit>") ? access : fix(access), name, descriptor, signature, exceptions);
		}
	}

	/** What a pre-apply visitor may ask of the class it is about to see. */
	public static final class InputClass {
		private final String name;
		private final String superName;
		private final String[] interfaces;
		private final boolean record;

		private InputClass(ClassReader reader) {
			this.name = reader.getClassName();
			this.superName = reader.getSuperName();
			this.interfaces = reader.getInterfaces();
			boolean[] hasRecord = {false};
			reader.accept(new ClassVisitor(Opcodes.ASM9) {
				@Override
				public org.objectweb.asm.RecordComponentVisitor visitRecordComponent(String name, String descriptor, String signature) {
					hasRecord[0] = true;
					return null;
				}
			}, ClassReader.SKIP_CODE | ClassReader.SKIP_DEBUG | ClassReader.SKIP_FRAMES);
			this.record = hasRecord[0];
		}

		public boolean isRecord() {
			return record;
		}

		public String getSuperName() {
			return superName;
		}
	}

	/** Puts a visitor of its own between the reader and the renaming visitor. */
	public interface PreApplyVisitor {
		ClassVisitor insert(InputClass cls, ClassVisitor next);
	}

	public static final class Builder {
		private IMappingProvider mappings;
		private boolean fixPackageAccess;
		private boolean rebuildSourceFilenames;
		/**
		 * This stub uses one worker thread unless a count is set, while tiny-remapper's builder
		 * falls back to the number of available processors.
		 */
		private int threads = 1;
		private PreApplyVisitor preApplyVisitor;

		private Builder() {
		}

		public Builder withMappings(IMappingProvider mappings) {
			this.mappings = mappings;
			return this;
		}

		public Builder fixPackageAccess(boolean fixPackageAccess) {
			this.fixPackageAccess = fixPackageAccess;
			return this;
		}

		public Builder rebuildSourceFilenames(boolean rebuildSourceFilenames) {
			this.rebuildSourceFilenames = rebuildSourceFilenames;
			return this;
		}

		public Builder threads(int threads) {
			this.threads = threads;
			return this;
		}

		public Builder extraPreApplyVisitor(PreApplyVisitor preApplyVisitor) {
			this.preApplyVisitor = preApplyVisitor;
			return this;
		}

		public TinyRemapper build() {
			return new TinyRemapper(this);
		}
	}
}
