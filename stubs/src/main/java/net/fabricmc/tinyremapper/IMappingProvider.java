// Stand-in for tiny-remapper's IMappingProvider (not served by any registry here): the class and
// member names one mapping file gives, as TinyUtils reads them.
package net.fabricmc.tinyremapper;

import java.util.Map;

public interface IMappingProvider {
	/** Internal class name in the source namespace to the one in the target namespace. */
	Map<String, String> classes();

	/** "owner.name:fieldDesc" or "owner.name(methodDesc)" in the source namespace to the target name. */
	Map<String, String> members();
}
