package com.peldetix.phone.task;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * The app's shared worker pool. ControlScheduler runs at most five downloads at once, so ten
 * threads leave room for the other background work.
 */
public class App {
	public static final ExecutorService poolExecutor = Executors.newFixedThreadPool(10);
}
