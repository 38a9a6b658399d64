/*
 * Tests the PDF Cordova plugin's OPEN and PROGRESS actions against a loopback HTTP server started
 * before each test. The server serves 3000 seeded random bytes for /docs/a1.pdf and a 404 for any
 * other path, recording each requested path in asked. OPEN is called directly on the plugin with a
 * URL and an id, and the Open callback's latch lets a test wait for its answer. PROGRESS is then
 * read as JSON with TOTAL, READED and OPENTYPE.
 */
package com.elsano.pdf;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;

import com.elsano.patient.App;
import com.elsano.patient.MainActivity;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;
import java.util.Random;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.apache.cordova.PluginResult;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class PDFTest {
	private final byte[] doc = new byte[3000]; // more than one 1024-byte read
	/**
	 * The handler adds paths on the server's thread while the test reads them, so a concurrent
	 * list is used.
	 */
	private final List<String> asked = new CopyOnWriteArrayList<>();
	private HttpServer server;
	private String base;

	@Before
	public void serve() throws Exception {
		// The fixed seed gives the same 3000 bytes on every run.
		new Random(7).nextBytes(doc);
		// Port 0 lets the system choose a free port; base is built from the port actually bound.
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/", ex -> {
			String path = ex.getRequestURI().getRawPath();
			asked.add(path);
			boolean known = path.equals("/docs/a1.pdf");
			// A length of -1 sends the 404 with no body; for a1.pdf the declared length is 3000.
			ex.sendResponseHeaders(known ? 200 : 404, known ? doc.length : -1);
			if (known) ex.getResponseBody().write(doc);
			ex.close();
		});
		server.start();
		// With this base, opening id a1 must request /docs/a1.pdf, as the tests assert.
		base = "http://127.0.0.1:" + server.getAddress().getPort() + "/docs/";
	}

	@After
	public void stop() {
		server.stop(0);
	}

	@Test
	public void openDownloadsAndViewsThePdfThenProgressGivesItsSize() throws Exception {
		MainActivity activity = App.start();
		App.Callback open = open(activity, base, "a1").answer();
		// Runs whatever the plugin posted to the main looper before the saved file and started
		// intent are checked.
		shadowOf(Looper.getMainLooper()).idle();

		assertTrue(open.ok());
		assertEquals(Arrays.asList("/docs/a1.pdf"), asked);
		// The download is saved in the public Downloads folder as id plus .pdf.
		File f = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS), "a1.pdf");
		assertArrayEquals(doc, Files.readAllBytes(f.toPath()));
		Intent view = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, view.getAction());
		assertEquals(Uri.fromFile(f), view.getData());
		assertEquals("application/pdf", view.getType());

		JSONObject progress = new JSONObject(App.exec(activity, "PDF", "PROGRESS").last().getMessage());
		System.out.println("PROGRESS " + progress);
		assertEquals(doc.length, progress.getInt("TOTAL"));
		assertEquals(doc.length, progress.getInt("READED"));
		assertEquals("pdf", progress.getString("OPENTYPE"));
	}

	@Test
	public void aBrowserFallbackDoesNotOutliveItsOpen() throws Exception {
		MainActivity activity = App.start();
		ResolveInfo browser = new ResolveInfo();
		browser.activityInfo = new ActivityInfo();
		// A resolver exists only for viewing the remote URL, so with activity checking on, the
		// local PDF viewer intent cannot start and the plugin falls back to the browser.
		shadowOf(activity.getPackageManager()).addResolveInfoForIntent(new Intent(Intent.ACTION_VIEW, Uri.parse(base + "a1.pdf")), browser);
		shadowOf(activity.getApplication()).checkActivities(true); // no viewer takes the PDF
		open(activity, base, "a1").answer();
		assertEquals("browser", new JSONObject(App.exec(activity, "PDF", "PROGRESS").message()).getString("OPENTYPE"));

		// With checking off the viewer starts again, and OPENTYPE must return to pdf, so the
		// fallback is not carried over from the previous open.
		shadowOf(activity.getApplication()).checkActivities(false);
		open(activity, base, "a1").answer();
		assertEquals("pdf", new JSONObject(App.exec(activity, "PDF", "PROGRESS").message()).getString("OPENTYPE"));
	}

	@Test
	public void anIdOutsideDownloadsOrAMissingDocumentIsADownloadError() throws Exception {
		MainActivity activity = App.start();
		// An id with ../ would leave Downloads; it must fail before any request reaches the
		// server.
		App.Callback outside = open(activity, base, "../a1").answer();
		assertFalse(outside.ok());
		assertEquals("download error!", outside.message());
		assertTrue(asked.isEmpty());

		// b2.pdf is requested but answered with 404.
		App.Callback missing = open(activity, base, "b2").answer();
		assertFalse(missing.ok());
		assertEquals("download error!", missing.message());
		assertEquals(Arrays.asList("/docs/b2.pdf"), asked);
		assertNull(shadowOf(activity).getNextStartedActivity());
	}

	@Test
	public void progressIsAnsweredWhileTheDownloadRuns() throws Exception {
		CountDownLatch rest = new CountDownLatch(1);
		// Sends the first 1024 bytes, then waits up to 5 seconds on rest before the other 1976,
		// holding the download midway.
		server.createContext("/slow/", ex -> {
			ex.sendResponseHeaders(200, doc.length);
			ex.getResponseBody().write(doc, 0, 1024);
			ex.getResponseBody().flush();
			try {
				rest.await(5, TimeUnit.SECONDS);
			} catch (InterruptedException e) {
			}
			ex.getResponseBody().write(doc, 1024, doc.length - 1024);
			ex.close();
		});
		MainActivity activity = App.start();
		Open open = open(activity, base.replace("/docs/", "/slow/"), "a1");
		JSONObject progress = new JSONObject(App.exec(activity, "PDF", "PROGRESS").message());
		// Polls up to 500 times at 10 ms, about 5 seconds, until READED leaves 0.
		for (int i = 0; i < 500 && progress.getInt("READED") == 0; i++) {
			Thread.sleep(10);
			progress = new JSONObject(App.exec(activity, "PDF", "PROGRESS").message());
		}
		assertEquals(doc.length, progress.getInt("TOTAL"));
		// READED strictly between 0 and 3000 shows PROGRESS answers while OPEN is still running.
		assertTrue(progress.getInt("READED") > 0 && progress.getInt("READED") < doc.length);
		rest.countDown();
		assertTrue(open.answer().ok());
		assertEquals(doc.length, new JSONObject(App.exec(activity, "PDF", "PROGRESS").message()).getInt("READED"));
	}

	/** OPEN as the bridge sends it; the download runs on Cordova's thread pool and answers later. */
	Open open(MainActivity activity, String url, String id) throws Exception {
		Open open = new Open();
		// The URL and id travel as a two-element JSON array, as the bridge sends them.
		App.plugin(activity, "PDF").execute("OPEN", new JSONArray(new Object[] {url, id}), open);
		return open;
	}

	static class Open extends App.Callback {
		final CountDownLatch answered = new CountDownLatch(1);

		@Override
		public void sendPluginResult(PluginResult result) {
			super.sendPluginResult(result);
			answered.countDown();
		}

		Open answer() throws InterruptedException {
			// Fails the test if no result arrives within 10 seconds.
			assertTrue(answered.await(10, TimeUnit.SECONDS));
			return this;
		}
	}
}
