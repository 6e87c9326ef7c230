package com.valnovio.dependency;

import java.util.function.Supplier;

/**
 * Computes its value on the first get() and keeps it for every later call.
 */
public class Lazy<T> {
	private Supplier<T> supplier;
	private T value;

	public Lazy(Supplier<T> supplier) {
		this.supplier = supplier;
	}

	public synchronized T get() {
		if (supplier != null) {
			value = supplier.get();
			supplier = null;
		}
		return value;
	}
}
