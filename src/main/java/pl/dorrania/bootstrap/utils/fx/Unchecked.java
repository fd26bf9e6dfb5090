/*
 * Runs an UncheckedRunnable on the caller's thread and returns an UncheckedSupplier as a plain
 * Supplier.
 */
package pl.dorrania.bootstrap.utils.fx;

import java.util.function.Supplier;

public class Unchecked {
	public static void run(UncheckedRunnable runnable) {
		runnable.run();
	}
	public static <T>Supplier<T> supply(UncheckedSupplier<T> supplier) {
		return supplier;
	}
}
