/*
 * Adapts a lambda that throws checked exceptions to Runnable: run wraps those in RuntimeException
 * and rethrows unchecked ones unchanged.
 */
package pl.dorrania.bootstrap.utils.fx;

@FunctionalInterface
public interface UncheckedRunnable extends Runnable {
	void runUnchecked() throws Exception;

	@Override
	default void run() {
		try {
			runUnchecked();
		} catch (RuntimeException e) {
			throw e;
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}
}
