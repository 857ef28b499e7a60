package com.zalronex.bizhunter;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.io.File;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.time.LocalDate;
import java.time.ZoneOffset;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

import org.apache.http.entity.mime.MultipartEntity;
import org.apache.http.entity.mime.content.FileBody;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;
import org.json.JSONArray;
import org.json.JSONObject;
import org.robolectric.android.controller.ActivityController;

/** Starts the server's stand-in (stubs/ChanceServer.java) once for the test run, and waits on the app. */
final class StandIn {
	/**
	 * This is kept well below the 30 s the app waits for recognition, so the polling tests see the
	 * chance recognised.
	 */
	static final int RECOGNIZE_SECONDS = 4;
	private static Process server;

	static synchronized void start() throws Exception {
		// Any listener on port 80 counts as started, so all test classes share one server. Only
		// stop() makes the next call start anew.
		if (listening()) {
			return;
		}
		// stubs/chances.json with its record of "today" moved to the day the tests run
		File records = new File("target/chances.json");
		// The records file is rewritten on every start, so a restart drops all uploads and saves.
		Files.writeString(records.toPath(), Files.readString(new File("stubs/chances.json").toPath())
				.replace("2026-12-12T", LocalDate.now(ZoneOffset.UTC) + "T"));
		server = new ProcessBuilder(System.getProperty("java.home") + "/bin/java",
				"-Drecognize.seconds=" + RECOGNIZE_SECONDS, "stubs/ChanceServer.java", records.getPath())
				.redirectErrorStream(true).redirectOutput(new File("target/chance-server.log")).start();
		// The hook kills the server when the test JVM exits.
		Runtime.getRuntime().addShutdownHook(new Thread(server::destroy));
		// The server gets up to 60 s to compile its source file and bind. A process that exits
		// early fails at once.
		long end = System.currentTimeMillis() + 60000;
		while (!listening()) {
			assertTrue("the stand-in did not start", server.isAlive() && System.currentTimeMillis() < end);
			Thread.sleep(200);
		}
	}

	/** Stops the stand-in, as a lost network would; start() brings it back with its records anew. */
	static synchronized void stop() throws Exception {
		server.destroy();
		// Waiting for the process to end frees port 80 before the test goes on.
		server.waitFor();
	}

	/** Leaves the screen at once, lets the threads it started end, and returns what they threw. */
	static List<Throwable> thrownAfterLeaving(ActivityController<?> screen) throws Exception {
		List<Throwable> thrown = new CopyOnWriteArrayList<Throwable>();
		Thread.UncaughtExceptionHandler previous = Thread.getDefaultUncaughtExceptionHandler();
		// The default handler collects what the screen's threads throw after the screen is gone.
		Thread.setDefaultUncaughtExceptionHandler((thread, e) -> thrown.add(e));
		try {
			screen.pause().stop().destroy();
			for (Thread thread : Thread.getAllStackTraces().keySet()) {
				// Only threads of classes nested in the activity (name followed by $) are joined,
				// each for at most 20 s.
				if (thread.getClass().getName().startsWith(screen.get().getClass().getName() + "$")) {
					thread.join(20000);
				}
			}
		} finally {
			Thread.setDefaultUncaughtExceptionHandler(previous);
		}
		return thrown;
	}

	private static boolean listening() {
		try (Socket socket = new Socket()) {
			// stubs/hosts maps the app's host names to this address.
			socket.connect(new InetSocketAddress("127.0.0.1", 80), 500);
			return true;
		} catch (Exception e) {
			return false;
		}
	}

	static byte[] fetch(String url) throws Exception {
		// The status is not checked, so a 404 returns its body text as bytes.
		return EntityUtils.toByteArray(new DefaultHttpClient().execute(new HttpGet(url)).getEntity());
	}

	/** The stand-in's record of a chance, looked up in one of its lists. */
	static JSONObject record(String list, String id) throws Exception {
		JSONArray array = new JSONArray(new String(fetch("http://app.example/chances_list_" + list + ".json"), StandardCharsets.UTF_8));
		for (int i = 0; i < array.length(); i++) {
			if (array.getJSONObject(i).getString("id").equals(id)) {
				return array.getJSONObject(i);
			}
		}
		// Returns null when no record in that list has the id. Ids are compared as strings, so an
		// id with a label suffix never matches.
		return null;
	}

	static JSONObject upload(File image) throws Exception {
		HttpPost post = new HttpPost("http://app.example/chances.json");
		MultipartEntity entity = new MultipartEntity();
		entity.addPart("chance[image]", new FileBody(image));
		post.setEntity(entity);
		return new JSONObject(EntityUtils.toString(new DefaultHttpClient().execute(post).getEntity())).getJSONObject("chance");
	}

	/** Runs the main looper, its clock moved on by step each round, until done or 30 s have passed. */
	static void waitFor(Duration step, BooleanSupplier done) throws InterruptedException {
		long end = System.currentTimeMillis() + 30000;
		while (!done.getAsBoolean()) {
			assertTrue("timed out", System.currentTimeMillis() < end);
			Thread.sleep(100);
			// The sleep gives background threads real time to run; idleFor then runs whatever they
			// posted to the main looper.
			shadowOf(Looper.getMainLooper()).idleFor(step);
		}
	}

	static void waitFor(BooleanSupplier done) throws InterruptedException {
		waitFor(Duration.ZERO, done);
	}

	private StandIn() {
	}
}
