/*
 * Runs supplier tasks asynchronously on one shared scheduled pool created when the class loads,
 * returning a CompletableFuture for each result.
 */
package pl.dorrania.bootstrap.utils.fx;

import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ScheduledExecutorService;
import java.util.function.Supplier;

public class ThreadUtil {
	private static final ScheduledExecutorService scheduledService = ThreadPoolFactory.newScheduledThreadPool("SKL misc");

	public static <T>CompletableFuture<T> run(Supplier<T> action) {
		return CompletableFuture.supplyAsync(action, scheduledService);
	}
}
