package com.peldetix.phone;

import static android.os.Looper.getMainLooper;
import static org.robolectric.Shadows.shadowOf;

import java.net.Socket;
import java.util.concurrent.Callable;

/** Test helper: waits for the replacement server, and runs the main looper until the screen shows a result. */
public final class Wait {

	private Wait() {
	}

	public static void forServer() throws Exception {
		for (int i = 0; i < 600; i++) {
			try (Socket socket = new Socket("localhost", 18765)) {
				return;
			} catch (Exception e) {
				Thread.sleep(100);
			}
		}
		throw new AssertionError("replacement server not up on port 18765");
	}

	public static void until(Callable<Boolean> condition) throws Exception {
		for (int i = 0; i < 300; i++) {
			shadowOf(getMainLooper()).idle();
			if (condition.call()) {
				return;
			}
			Thread.sleep(50);
		}
		throw new AssertionError("condition not met in time");
	}
}
