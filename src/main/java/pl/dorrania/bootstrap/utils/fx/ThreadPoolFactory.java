package pl.dorrania.bootstrap.utils.fx;

import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.atomic.AtomicInteger;

public class ThreadPoolFactory {
	/**
	 * Its threads are named after the pool and are daemons, so they don't keep the JVM alive.
	 */
	public static ScheduledExecutorService newScheduledThreadPool(String name) {
		// One counter per pool, so each pool names its threads "name #1", "name #2" and so on.
		AtomicInteger count = new AtomicInteger();
		// The core size is the processor count.
		return Executors.newScheduledThreadPool(Runtime.getRuntime().availableProcessors(), runnable -> {
			Thread thread = new Thread(runnable, name + " #" + count.incrementAndGet());
			thread.setDaemon(true);
			return thread;
		});
	}
}
