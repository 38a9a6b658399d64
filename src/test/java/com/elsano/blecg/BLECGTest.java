/*
 * Drives the BLECG and CopyOfBLECG plugins under Robolectric through App.exec. BLControllerTest
 * broadcasts discovery results, and bytes written to the shadow RFCOMM socket's input feeder serve
 * as the device's data. Each test gets a fresh activity from start(). connect() and connected()
 * turn a CONNECT into a live link: they run the plugin's delayed connect on the main looper, poll
 * GETSTATUS until 101, then read the private btSocket field. Recordings go to sid365.raw in the
 * public Downloads folder, which start() creates and one test deletes. Because the plugins read on
 * their own threads, the tests poll in 10 ms steps for up to 5 s while idling the main looper so
 * posted UI work runs.
 */
package com.elsano.blecg;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Environment;
import android.os.Looper;

import com.elsano.bind.BLControllerTest;
import com.elsano.patient.App;
import com.elsano.patient.MainActivity;
import com.elsano.patient.R;

import java.io.File;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.time.Duration;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class BLECGTest {
	/**
	 * Address of the device every test links to: CopyOfBLECG is given it directly, while BLECG
	 * reaches it only after discovery reports it under the name ECG-A.
	 */
	static final String ADDRESS = "00:11:22:33:44:0A";
	/**
	 * Frames fed per recording; with 16 recorded bytes per frame the raw file reaches 3 * 16 = 48
	 * bytes.
	 */
	static final int FRAMES = 3;
	/**
	 * Shadow of the main looper, idled so that the plugins' posted UI work and delayed connect
	 * actually run.
	 */
	private final ShadowLooper main = shadowOf(Looper.getMainLooper());
	private MainActivity activity;

	@Before
	public void start() {
		activity = App.start();
		// The phone's Downloads folder, where both plugins record.
		Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS).mkdirs();
	}

	@Test
	public void connectsToTheNamedDeviceRecordsZipsAndDraws() throws Exception {
		// Only the part before the bar names the device; the call just starts a scan, so status
		// reads 99.
		App.exec(activity, "BLECG", "CONNECT", "ECG-A|x");
		assertEquals(99, status("BLECG"));
		// A device with another name is found first, so the plugin has to pass over it before
		// ECG-A arrives.
		BLControllerTest.broadcast(BluetoothDevice.ACTION_FOUND, BLControllerTest.device("00:11:22:33:44:0B", "ECG-B"));
		BLControllerTest.broadcast(BluetoothDevice.ACTION_FOUND, BLControllerTest.device(ADDRESS, "ECG-A"));
		connectRecordZipAndDraw("BLECG");
	}

	@Test
	public void connectsByAddressRecordsZipsAndDraws() throws Exception {
		// By address the reply is immediate, and status stays 100 until the delayed connect runs.
		assertEquals("success", App.exec(activity, "CopyOfBLECG", "CONNECT", ADDRESS).message());
		assertEquals(100, status("CopyOfBLECG"));
		connectRecordZipAndDraw("CopyOfBLECG");
	}

	@Test
	public void refusesToRecordUnconnectedAndAnInvalidAddress() throws Exception {
		// COLLECT before any CONNECT fails with the plugin's not-connected message.
		App.Callback collect = App.exec(activity, "BLECG", "COLLECT", "1");
		assertFalse(collect.ok());
		assertEquals("当前设备未连接", collect.message());
		// CopyOfBLECG takes only an address, so a bare name is refused as an unrecognised device.
		App.Callback connect = App.exec(activity, "CopyOfBLECG", "CONNECT", "ECG-A");
		assertFalse(connect.ok());
		assertEquals("该设备当前无法识别", connect.message());
	}

	@Test
	public void closingTheAppAfterARefusedConnectDoesNotThrow() throws Exception {
		// A separate activity, so that its whole lifecycle down to destroy runs after the refused
		// call; the test passes as long as none of it throws.
		ActivityController<MainActivity> app = Robolectric.buildActivity(MainActivity.class).setup();
		assertFalse(App.exec(app.get(), "CopyOfBLECG", "CONNECT", "ECG-A").ok());
		app.pause().stop().destroy();
	}

	@Test
	public void connectCalledOnTheBridgeThreadBuildsItsDialogAndToastOnTheUiThread() throws Exception {
		for (String service : new String[] {"BLECG", "CopyOfBLECG"}) {
			App.plugin(activity, service); // made on the main thread, as at the app's start
			// The one-element array carries any throwable out of the lambda, so the test thread
			// can assert on it after join.
			Throwable[] thrown = new Throwable[1];
			Thread bridge = new Thread(() -> {
				try {
					App.exec(activity, service, "CONNECT", service.equals("BLECG") ? "ECG-A|x" : ADDRESS);
				} catch (Throwable t) {
					thrown[0] = t;
				}
			});
			bridge.start();
			bridge.join();
			assertNull(thrown[0]);
			// Idling runs the work the plugin posted from the bridge thread; only then does the
			// latest dialog hold the ECG view.
			main.idle();
			assertTrue(ShadowDialog.getLatestDialog().findViewById(R.id.collectview) instanceof EcgCollectView);
		}
		// After both calls the last toast is the scanning one, and BLECG is still scanning at 99.
		assertEquals("扫描中...", ShadowToast.getTextOfLatestToast());
		assertEquals(99, status("BLECG"));
	}

	// Robolectric hands every device the same socket, so one link per test.
	@Test
	public void readerDropsTheLinkWhenTheDeviceHangsUpWhileItRealigns() throws Exception {
		hangUpWhileRealigning("BLECG");
	}

	@Test
	public void readerByAddressDropsTheLinkWhenTheDeviceHangsUpWhileItRealigns() throws Exception {
		hangUpWhileRealigning("CopyOfBLECG");
	}

	private void hangUpWhileRealigning(String service) throws Exception {
		OutputStream device = connect(service);
		device.write(new byte[18]); // no frame head, so the reader realigns
		// Closing the feeder ends the socket's input while the reader is still looking for a frame
		// head.
		device.close();
		// Waits up to 5 s for status 102, idling the looper so the status change can land.
		for (int i = 0; i < 500 && status(service) != 102; i++) {
			Thread.sleep(10);
			main.idle();
		}
		assertEquals(102, status(service));
	}

	@Test
	public void aRecordingThatCannotBeSavedKeepsTheLinkAndItsStopFails() throws Exception {
		OutputStream device = connect("BLECG");
		// No Downloads folder, so sid365.raw cannot be created.
		assertTrue(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS).delete());
		App.exec(activity, "BLECG", "COLLECT", "1");
		App.exec(activity, "BLECG", "SHOWCANVAS");
		main.idle();
		// Two frames, so the view gets data even though the raw file cannot be written.
		device.write(frame(0));
		device.write(frame(1));
		EcgCollectView view = (EcgCollectView) ShadowDialog.getLatestDialog().findViewById(R.id.collectview);
		// A view pos of at least 1 shows frames were read and passed on to drawing.
		for (int i = 0; i < 500 && view.pos < 1; i++) Thread.sleep(10);
		main.idle();
		// The link stays at 101 despite the failed save; stopping the recording then reports
		// failure.
		assertEquals(101, status("BLECG"));
		App.Callback stop = App.exec(activity, "BLECG", "COLLECT", "2");
		main.idle();
		assertFalse(stop.ok());
	}

	@Test
	@Config(qualifiers = "w1280dp-h720dp")
	public void viewFitsLeadZeroOnALandscapeScreenAroundItsBaseline() {
		EcgCollectView view = new EcgCollectView(activity);
		// At 1280x720 dp the view sets origY[0][6] above zero as soon as it is constructed.
		assertTrue(view.origY[0][6] > 0);
		// Fifty start(i, 1000) calls, then one draw into a bitmap the view's own size; afterwards
		// m_iDelta[0] holds the 1000 passed in.
		for (int i = 0; i < 50; i++) view.start(i, 1000);
		view.draw(new Canvas(Bitmap.createBitmap(view.mWidth, view.mHeight, Bitmap.Config.ARGB_8888)));
		assertEquals(1000, view.m_iDelta[0]);
	}

	/** From the plugin's delayed connect on: the RFCOMM socket, a recording of fed frames, its zip, RMZIP, SHOWCANVAS. */
	private void connectRecordZipAndDraw(String service) throws Exception {
		OutputStream device = connected(service);
		assertTrue(App.exec(activity, service, "COLLECT", "1").handled);
		main.idle();

		for (int f = 0; f < FRAMES; f++) {
			device.write(frame(f));
			device.flush();
		}
		File raw = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS), "sid365.raw");
		// Polls until the recording holds 48 bytes, that is 16 of each 18-byte frame.
		for (int i = 0; i < 500 && raw.length() < FRAMES * 16; i++) {
			Thread.sleep(10);
			main.idle();
		}

		App.Callback stop = App.exec(activity, service, "COLLECT", "2");
		main.idle();
		// The stop reply is a JSON object whose filePath names the zip of the recording.
		String path = new JSONObject(stop.message()).getString("filePath");
		try (ZipFile zip = new ZipFile(path)) {
			ZipEntry entry = zip.getEntry("sid365.raw");
			// The entry's size shows the zip holds the whole raw recording: 3 * 16 = 48 bytes.
			assertEquals(FRAMES * 16, entry.getSize());
		}
		// RMZIP deletes the zip, which the next assertion checks on disk.
		assertEquals("success", App.exec(activity, service, "RMZIP").message());
		assertFalse(new File(path).exists());

		// SHOWCANVAS answers at once and shows a dialog containing the ECG view.
		assertEquals("call success", App.exec(activity, service, "SHOWCANVAS").message());
		Dialog dialog = ShadowDialog.getLatestDialog();
		assertTrue(dialog.isShowing());
		assertTrue(dialog.findViewById(R.id.collectview) instanceof EcgCollectView);
	}

	/** CONNECT as the page calls it (BLECG by name, the device then found by discovery; CopyOfBLECG by address). */
	private OutputStream connect(String service) throws Exception {
		// BLECG gets a name and needs the ACTION_FOUND broadcast; CopyOfBLECG gets the address,
		// and the same broadcast follows for both.
		App.exec(activity, service, "CONNECT", service.equals("BLECG") ? "ECG-A" : ADDRESS);
		BLControllerTest.broadcast(BluetoothDevice.ACTION_FOUND, BLControllerTest.device(ADDRESS, "ECG-A"));
		return connected(service);
	}

	/** The plugin's delayed connect, to a connected RFCOMM socket; returns the device's end of it. */
	private OutputStream connected(String service) throws Exception {
		// One second of looper time lets the delayed connect run; the poll then allows up to 5 s
		// to reach 101.
		main.idleFor(Duration.ofSeconds(1));
		for (int i = 0; i < 500 && status(service) != 101; i++) Thread.sleep(10);
		assertEquals(101, status(service));
		// btSocket is private, so reflection fetches the socket whose shadow feeds its input
		// stream.
		Field field = App.plugin(activity, service).getClass().getDeclaredField("btSocket");
		field.setAccessible(true);
		return shadowOf((BluetoothSocket) field.get(App.plugin(activity, service))).getInputStreamFeeder();
	}

	/** A good 18-byte frame: head byte, payload, 0x00, 0x01. */
	private static byte[] frame(int f) {
		byte[] frame = new byte[18];
		frame[0] = (byte) 0x80;
		// Payload byte b of frame f is f * 16 + b, so frame 2 carries 33..47; frame[16] stays 0.
		for (int b = 1; b < 16; b++) frame[b] = (byte) (f * 16 + b);
		frame[17] = 1;
		return frame;
	}

	private int status(String service) throws Exception {
		// GETSTATUS replies with a JSON text, and its STATUS field is what the tests compare.
		return new JSONObject(App.exec(activity, service, "GETSTATUS").message()).getInt("STATUS");
	}
}
