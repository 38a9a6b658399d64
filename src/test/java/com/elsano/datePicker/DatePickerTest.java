/*
 * Runs the DatePicker plugin's SHOWCALENDAR from MainActivity, starts DatePickerActivity from the
 * intent it launched, works the wheels, and hands the picker's result back so the plugin answers
 * the saved callback. show() stores the activity, callback and intent that both tests need. The
 * first test drags and sets wheels, then checks the epoch millis returned; the second discards and
 * checks that nothing was sent.
 */
package com.elsano.datePicker;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;

import com.elsano.datePicker.wheelview.WheelView;
import com.elsano.patient.App;
import com.elsano.patient.MainActivity;
import com.elsano.patient.R;

import java.time.Duration;
import java.util.Calendar;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class DatePickerTest {

	/**
	 * Local-time epoch millis with a zero-based month, as Calendar takes it; clear() zeroes
	 * seconds and milliseconds, so millis(2020, 0, 31, 12, 0) is noon on 31 January 2020.
	 */
	private static long millis(int year, int month, int day, int hour, int min) {
		Calendar c = Calendar.getInstance();
		c.clear();
		c.set(year, month, day, hour, min);
		return c.getTimeInMillis();
	}

	private MainActivity main;
	private App.Callback callback;
	private Intent started;

	/** SHOWCALENDAR (date and time, 2015..2025, 31 January 2020) from MainActivity; the picker it started. */
	private DatePickerActivity show() throws Exception {
		main = App.start();
		// The first argument is 1, followed by the minimum, maximum and current times, each a
		// decimal string of epoch millis.
		callback = App.exec(main, "DatePicker", "SHOWCALENDAR",
				"1", "" + millis(2015, 5, 1, 0, 0), "" + millis(2025, 5, 1, 0, 0), "" + millis(2020, 0, 31, 12, 0));
		assertTrue(callback.handled);
		// The picker is started for result, so its intent is kept for receiveResult later.
		started = shadowOf(main).getNextStartedActivityForResult().intent;
		return Robolectric.buildActivity(DatePickerActivity.class, started).setup().get();
	}

	/** A finger drags the wheel up by rows items (down when negative), slowly, lifts, and the wheel settles. */
	private static void drag(WheelView wheel, int rows) {
		float x = wheel.getWidth() / 2f, y = wheel.getHeight() / 2f;
		// Each row moves a little under a fifth of the wheel's height: for a 500 px wheel and rows
		// = 1, dy is -90, the finger moving up.
		float dy = -rows * (wheel.getHeight() / 5f - 10);
		long t = SystemClock.uptimeMillis();
		wheel.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
		// Ten moves 100 ms apart and a lift at 2 s keep the gesture slow; the one-second idle
		// afterwards lets the wheel settle.
		for (int i = 1; i <= 10; i++) {
			wheel.dispatchTouchEvent(MotionEvent.obtain(t, t + 100 * i, MotionEvent.ACTION_MOVE, x, y + dy * i / 10, 0));
		}
		wheel.dispatchTouchEvent(MotionEvent.obtain(t, t + 2000, MotionEvent.ACTION_UP, x, y + dy, 0));
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
	}

	@Test
	public void pickedDateAndTimeComeBackAsEpochMillis() throws Exception {
		DatePickerActivity picker = show();
		WheelView year = (WheelView) picker.findViewById(R.id.year), month = (WheelView) picker.findViewById(R.id.month),
				day = (WheelView) picker.findViewById(R.id.day);
		// Year item 0 is 2015, so 2020 is item 5; day item 30 is the 31st.
		assertEquals(2020 - 2015, year.getCurrentItem());
		assertEquals(30, day.getCurrentItem());

		drag(month, 1);               // February 2020: the day wheel follows to the 29th
		assertEquals(1, month.getCurrentItem());
		assertEquals(28, day.getCurrentItem());
		year.setCurrentItem(2021 - 2015); // February 2021: the 28th
		assertEquals(27, day.getCurrentItem());
		// Dragging down three rows takes the 28th back to the 25th, the day expected below.
		drag(day, -3);
		((WheelView) picker.findViewById(R.id.time)).setCurrentItem(13);
		((WheelView) picker.findViewById(R.id.min)).setCurrentItem(45);
		picker.findViewById(R.id.actionbar_done).performClick();

		assertTrue(picker.isFinishing());
		assertEquals(Activity.RESULT_OK, shadowOf(picker).getResultCode());
		// Delivers the picker's result to MainActivity as the system would, which lets the plugin
		// answer the callback.
		shadowOf(main).receiveResult(started, Activity.RESULT_OK, shadowOf(picker).getResultIntent());
		assertTrue(callback.ok());
		// The plugin keeps the current seconds and milliseconds.
		long picked = Long.parseLong(callback.last().getMessage()) - millis(2021, 1, 25, 13, 45);
		// The reply minus 13:45 on 25 February 2021 (month 1 in Calendar) must fall within that
		// minute.
		assertTrue("off by " + picked, picked >= 0 && picked < 60000);
	}

	@Test
	public void discardGivesTheCallbackNothing() throws Exception {
		DatePickerActivity picker = show();
		picker.findViewById(R.id.actionbar_discard).performClick();

		assertTrue(picker.isFinishing());
		assertEquals(Activity.RESULT_CANCELED, shadowOf(picker).getResultCode());
		shadowOf(main).receiveResult(started, Activity.RESULT_CANCELED, shadowOf(picker).getResultIntent());
		// Discarding sends no result of any kind to the callback, not even an error.
		assertTrue(callback.results.isEmpty());
	}
}
