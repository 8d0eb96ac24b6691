/*
 * Shows a time picker that opens at the current hour and minute and reports the chosen time to the
 * hosting activity. onAttach must run before onCreateDialog, because it stores the activity and
 * the listener that the dialog uses.
 */
package in.nic.reggie.shiptracker;

import android.app.Activity;
import android.app.Dialog;
import android.app.TimePickerDialog;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.text.format.DateFormat;

import java.util.Calendar;

public class TimePickerFragment extends DialogFragment {
    private TimePickerDialog.OnTimeSetListener mListener;
    private Activity mActivity;

    public void onAttach(Activity activity) {
        super.onAttach(activity);
        mActivity = activity;
        try {
            // A host that does not implement OnTimeSetListener fails at attach time with a
            // ClassCastException whose message names the activity.
            mListener = (TimePickerDialog.OnTimeSetListener) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString()
                    + " must implement OnTimeSetListener");
        }
    }

    public Dialog onCreateDialog(Bundle savedInstanceState) {
        final Calendar calendar = Calendar.getInstance();
        int hour = calendar.get(Calendar.HOUR_OF_DAY);
        int minute = calendar.get(Calendar.MINUTE);

        // Whether the picker shows 24-hour time follows the device's setting, as read from the
        // activity.
        return new TimePickerDialog(mActivity, mListener, hour,minute , DateFormat.is24HourFormat(mActivity));
    }
}
