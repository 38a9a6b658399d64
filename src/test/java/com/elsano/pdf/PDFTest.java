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

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class PDFTest {
	private final byte[] doc = new byte[3000]; // more than one 1024-byte read
	private final List<String> asked = new CopyOnWriteArrayList<>();
	private HttpServer server;
	private String base;

	@Before
	public void serve() throws Exception {
		new Random(7).nextBytes(doc);
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/", ex -> {
			String path = ex.getRequestURI().getRawPath();
			asked.add(path);
			boolean known = path.equals("/docs/a1.pdf");
			ex.sendResponseHeaders(known ? 200 : 404, known ? doc.length : -1);
			if (known) ex.getResponseBody().write(doc);
			ex.close();
		});
		server.start();
		base = "http://127.0.0.1:" + server.getAddress().getPort() + "/docs/";
	}

	@After
	public void stop() {
		server.stop(0);
	}

	@Test
	public void openDownloadsAndViewsThePdfThenProgressGivesItsSize() throws Exception {
		MainActivity activity = App.start();
		App.Callback open = App.exec(activity, "PDF", "OPEN", base, "a1");
		shadowOf(Looper.getMainLooper()).idle();

		assertTrue(open.ok());
		assertEquals(Arrays.asList("/docs/a1.pdf"), asked);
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
		shadowOf(activity.getPackageManager()).addResolveInfoForIntent(new Intent(Intent.ACTION_VIEW, Uri.parse(base + "a1.pdf")), browser);
		shadowOf(activity.getApplication()).checkActivities(true); // no viewer takes the PDF
		App.exec(activity, "PDF", "OPEN", base, "a1");
		assertEquals("browser", new JSONObject(App.exec(activity, "PDF", "PROGRESS").message()).getString("OPENTYPE"));

		shadowOf(activity.getApplication()).checkActivities(false);
		App.exec(activity, "PDF", "OPEN", base, "a1");
		assertEquals("pdf", new JSONObject(App.exec(activity, "PDF", "PROGRESS").message()).getString("OPENTYPE"));
	}

	@Test
	public void anIdOutsideDownloadsOrAMissingDocumentIsADownloadError() throws Exception {
		MainActivity activity = App.start();
		App.Callback outside = App.exec(activity, "PDF", "OPEN", base, "../a1");
		assertFalse(outside.ok());
		assertEquals("download error!", outside.message());
		assertTrue(asked.isEmpty());

		App.Callback missing = App.exec(activity, "PDF", "OPEN", base, "b2");
		assertFalse(missing.ok());
		assertEquals("download error!", missing.message());
		assertEquals(Arrays.asList("/docs/b2.pdf"), asked);
		assertNull(shadowOf(activity).getNextStartedActivity());
	}
}
