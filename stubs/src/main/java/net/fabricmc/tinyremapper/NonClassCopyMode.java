// Stand-in for tiny-remapper's NonClassCopyMode (not served by any registry here).
package net.fabricmc.tinyremapper;

public enum NonClassCopyMode {
	/** Copies resources but leaves out jar signature files, which no longer match remapped classes. */
	FIX_META_INF
}
