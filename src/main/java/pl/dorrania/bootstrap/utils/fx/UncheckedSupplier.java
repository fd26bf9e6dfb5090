/*
 * Adapts a value-returning lambda that throws checked exceptions to Supplier: get wraps those in
 * RuntimeException and passes unchecked ones through unchanged.
 */
package pl.dorrania.bootstrap.utils.fx;

import java.util.function.Supplier;

@FunctionalInterface
public interface UncheckedSupplier<T> extends Supplier<T> {
	T getUnchecked() throws Exception;

	@Override
	default T get() {
		try {
			return getUnchecked();
		} catch (RuntimeException e) {
			throw e;
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}
}
