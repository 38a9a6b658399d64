/*
 * A Cordova plugin that opens DatePickerActivity for the "SHOWCALENDAR" action and returns the
 * picked moment as epoch milliseconds. execute turns optional millisecond-string arguments into
 * year bounds and an initial year/month/day as Intent extras, then starts the activity with
 * request code 100. onActivityResult reads YEAR, MON, DAY, HOUR and MIN back into selectedTime and
 * sends it through the stored callback.
 */
package com.elsano.datePicker;

import android.content.Intent;
import android.os.Bundle;

import com.elsano.patient.R;

import java.util.Calendar;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaPlugin;
import org.apache.cordova.LOG;
import org.apache.cordova.PluginResult;
import org.json.JSONArray;
import org.json.JSONException;

public class DatePicker extends CordovaPlugin {

    /**
     * Overwritten on every execute call, even for unknown actions, so the result goes to the most
     * recent caller.
     */
    CallbackContext callback;

    /**
     * Keeps its old value when parsing fails, so a failed result resends the previous time, or 0
     * on first use.
     */
    long selectedTime = 0;

    @Override
    public boolean execute(String action, JSONArray args, CallbackContext callbackContext) throws JSONException {
        callback = callbackContext;
        if (action.equals("SHOWCALENDAR")) {
            // Must equal the 100 checked in onActivityResult.
            int PICKDATE_FORM = 100;
            String modeId = null;
            String startDate = null;
            String endDate = null;
            String initDate = null;
            Intent intent = new Intent(cordova.getActivity(), com.elsano.datePicker.DatePickerActivity.class);
            // Arguments are positional: mode, start, end, initial date; missing trailing ones stay
            // null.
            if (args.length() >= 1)
                modeId = args.getString(0);
            if (args.length() >= 2)
                startDate = args.getString(1);
            if (args.length() >= 3)
                endDate = args.getString(2);
            if (args.length() >= 4)
                initDate = args.getString(3);
            // An empty string, "null" or "-1" means no bound. Any other value must parse as a
            // long, or NumberFormatException escapes execute. Only the year is passed, e.g. any
            // start within 2020 sends START=2020.
            if (startDate != null && !"".equals(startDate) && !"null".equals(startDate) && !"-1".equals(startDate)) {
                Calendar cal = Calendar.getInstance();
                cal.setTimeInMillis(Long.parseLong(startDate));
                int startYear = cal.get(Calendar.YEAR);
                intent.putExtra("START", startYear);
            }

            if (endDate != null && !"".equals(endDate) && !"null".equals(endDate) && !"-1".equals(endDate)) {
                Calendar cal = Calendar.getInstance();
                cal.setTimeInMillis(Long.parseLong(endDate));
                int endYear = cal.get(Calendar.YEAR);
                intent.putExtra("END", endYear);
            }
            if (initDate != null && !"".equals(initDate) && !"null".equals(initDate) && !"-1".equals(initDate)) {
                Calendar cal = Calendar.getInstance();
                cal.setTimeInMillis(Long.parseLong(initDate));
                int init_y = cal.get(Calendar.YEAR);
                // MONTH is zero-based, so a January date sends INIT_M=0.
                int init_m = cal.get(Calendar.MONTH);
                int init_d = cal.get(Calendar.DAY_OF_MONTH);
                intent.putExtra("INIT_Y", init_y);
                intent.putExtra("INIT_M", init_m);
                intent.putExtra("INIT_D", init_d);
            }
            intent.putExtra("MODE", modeId);
            cordova.startActivityForResult(this, intent, PICKDATE_FORM);
            cordova.getActivity().overridePendingTransition(R.anim.bottom_in, 0);
            return true;
        }
        return false;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (100 == requestCode) {
            // A cancelled pick sends nothing to the callback.
            if(resultCode == cordova.getActivity().RESULT_OK){
                Bundle extras = data.getExtras();
                String year = String.valueOf(extras.get("YEAR"));
                String mon = String.valueOf(extras.get("MON"));
                String day = String.valueOf(extras.get("DAY"));
                String hour = String.valueOf(extras.get("HOUR"));
                String min = String.valueOf(extras.get("MIN"));

                try{
                    Calendar c = Calendar.getInstance();
                    // MON is used as a zero-based month. Seconds and milliseconds keep the current
                    // clock values from getInstance.
                    c.set(Integer.parseInt(year), Integer.parseInt(mon), Integer.parseInt(day),
                            Integer.parseInt(hour), Integer.parseInt(min));
                    selectedTime = c.getTimeInMillis();
                }catch(Exception ex){
                    // A missing extra becomes the string "null", which parseInt rejects, so it
                    // lands here.
                    LOG.d("test", ex.getMessage());
                }

                // A long goes in through the float constructor; the message gives it back whole.
                PluginResult mPlugin = new PluginResult(PluginResult.Status.OK, selectedTime) {
                    @Override
                    public String getMessage() { return String.valueOf(selectedTime); }
                };
                // Keeps the callback open for later results.
                mPlugin.setKeepCallback(true);
                callback.sendPluginResult(mPlugin);
            }
        }
    }
}
