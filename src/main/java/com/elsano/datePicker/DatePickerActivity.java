/*
 * Shows year, month and day wheels, plus hour and minute wheels when MODE is "1", and hands the
 * picked values back as extras when done is tapped. The day wheel depends on the other two: one
 * shared listener on the year and month wheels rebuilds it with that month's day count whenever
 * either of them moves. Wheel values are 0-based indexes, so the year is startYear plus the year
 * index and the day is the day index plus one.
 */
package com.elsano.datePicker;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import com.elsano.datePicker.wheelview.OnWheelChangedListener;
import com.elsano.datePicker.wheelview.WheelView;
import com.elsano.datePicker.wheelview.adapter.NumericWheelAdapter;
import com.elsano.patient.R;

import java.util.Calendar;

/**
 * Picks a date (MODE "1": a date and a time) on wheels. Extras in: START and END years, INIT_Y,
 * INIT_M (0-based), INIT_D; out on done: YEAR, MON (0-based), DAY, HOUR, MIN.
 */
public class DatePickerActivity extends Activity {

    private WheelView year, month, day, time, min;
    /**
     * First year on the year wheel, kept so a wheel index and a year can be turned into each
     * other: START 1925 and index 99 give 1999.
     */
    private int startYear;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent intent = getIntent();
        boolean withTime = "1".equals(intent.getStringExtra("MODE"));
        setContentView(withTime ? R.layout.wheel_date_picker2 : R.layout.wheel_date_picker);

        Calendar now = Calendar.getInstance();
        startYear = intent.getIntExtra("START", now.get(Calendar.YEAR) - 100);
        int endYear = intent.getIntExtra("END", now.get(Calendar.YEAR) + 10);
        // The starting index is INIT_Y minus startYear; a year outside START..END is pulled to the
        // nearest end by setCurrentItem.
        year = wheel(R.id.year, new NumericWheelAdapter(this, startYear, endYear),
                intent.getIntExtra("INIT_Y", now.get(Calendar.YEAR)) - startYear);
        // The index on this wheel is the 0-based month, as Calendar uses it, while the text shows
        // 01 to 12.
        month = wheel(R.id.month, new NumericWheelAdapter(this, 1, 12, "%02d"),
                intent.getIntExtra("INIT_M", now.get(Calendar.MONTH)));
        day = findViewById(R.id.day);
        // updateDays reads the year and month wheels, so it has to run after both are set up;
        // INIT_D is 1-based, hence the minus one.
        updateDays(intent.getIntExtra("INIT_D", now.get(Calendar.DAY_OF_MONTH)) - 1);
        OnWheelChangedListener follow = new OnWheelChangedListener() {
            @Override
            public void onChanged(WheelView wheel, int oldValue, int newValue) {
                updateDays(day.getCurrentItem());
            }
        };
        // The listener is added only after the starting setCurrentItem calls, so those calls do
        // not rebuild the days while the wheels are still being set up.
        year.addChangingListener(follow);
        month.addChangingListener(follow);
        if (withTime) {
            // Hour and minute start at the current time; no extras are read for them.
            time = wheel(R.id.time, new NumericWheelAdapter(this, 0, 23, "%02d"), now.get(Calendar.HOUR_OF_DAY));
            min = wheel(R.id.min, new NumericWheelAdapter(this, 0, 59, "%02d"), now.get(Calendar.MINUTE));
        }

        findViewById(R.id.actionbar_done).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent data = new Intent();
                data.putExtra("YEAR", startYear + year.getCurrentItem());
                data.putExtra("MON", month.getCurrentItem());
                data.putExtra("DAY", day.getCurrentItem() + 1);
                // Without the time wheels these fields stay null and HOUR and MIN are sent as 0.
                data.putExtra("HOUR", time == null ? 0 : time.getCurrentItem());
                data.putExtra("MIN", min == null ? 0 : min.getCurrentItem());
                setResult(RESULT_OK, data);
                finish();
            }
        });
        findViewById(R.id.actionbar_discard).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                setResult(RESULT_CANCELED);
                finish();
            }
        });
    }

    private WheelView wheel(int id, NumericWheelAdapter adapter, int current) {
        WheelView wheel = findViewById(id);
        wheel.setViewAdapter(adapter);
        wheel.setCurrentItem(current);
        return wheel;
    }

    /** Gives the day wheel the days of the chosen month, keeping dayIndex where it still exists. */
    private void updateDays(int dayIndex) {
        Calendar c = Calendar.getInstance();
        // Clearing and fixing the day at 1 leaves only year and month to decide the result: year
        // 2024 and month index 1 give 29, so the wheel holds 01 to 29.
        c.clear();
        c.set(startYear + year.getCurrentItem(), month.getCurrentItem(), 1);
        int days = c.getActualMaximum(Calendar.DAY_OF_MONTH);
        day.setViewAdapter(new NumericWheelAdapter(this, 1, days, "%02d"));
        // A kept index past the new last day is pulled back: index 30 (the 31st) in a 30-day month
        // becomes 29; setCurrentItem also raises a negative index to 0.
        day.setCurrentItem(Math.min(dayIndex, days - 1));
    }
}
