// Stand-in for the tweak loader's transformer interface (the maker's loader, not served by any
// registry here). The loader asks each transformer about every class it loads.
package com.valnovio.tweakloader.transformer;

public interface ClassTransformer {
	/** The class's binary name, e.g. "org.example.Foo". */
	boolean shouldTransform(String clazz);

	byte[] transformClass(String clazz, byte[] bytes);
}
