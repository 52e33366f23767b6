/*
 * Shows a themed date picker dialog that opens on a fixed starting date and allows no day later
 * than yesterday. The chosen date is forwarded to a listener set by the caller.
 */
package account.ui;

import android.app.DatePickerDialog;
import android.app.Dialog;
import android.os.Bundle;
import android.widget.DatePicker;

import androidx.fragment.app.DialogFragment;

import java.util.Calendar;

import app.media.util.AppUtils;

import tr.gov.dalrolix.kayserisehirhastanesi.R;

public class DatePickerFragment extends DialogFragment implements DatePickerDialog.OnDateSetListener
{
    @Override
    public Dialog onCreateDialog (Bundle savedInstanceState)
    {
        Calendar calendar = AppUtils.getMondayFirstCalendar ();
        Calendar today = AppUtils.getMondayFirstCalendar ();

        calendar.set (Calendar.SECOND, 0);
        calendar.set (Calendar.MINUTE, 0);
        calendar.set (Calendar.HOUR_OF_DAY, 12);

        calendar.set (Calendar.DATE, 1);
        // Calendar months count from 0, so the value 1 selects the second month, and the dialog
        // receives that value unchanged as its month argument.
        calendar.set (Calendar.MONTH, 1);
        calendar.set (Calendar.YEAR, 2000);

        int year = calendar.get (Calendar.YEAR);
        int month = calendar.get (Calendar.MONTH);
        int day = calendar.get (Calendar.DAY_OF_MONTH);

        // today becomes yesterday at the current time of day, and that moment caps the picker, so
        // neither today nor any later day can be picked.
        today.add (Calendar.DAY_OF_MONTH, -1);

        DatePickerDialog dialog = new DatePickerDialog (getActivity (), R.style.AppTheme_Datepicker, this, year, month, day);

        dialog.getDatePicker ().setMaxDate (today.getTimeInMillis ());

        return dialog;
    }

    public DatePickerDialog.OnDateSetListener dateSetListener;

    public void setOnDateSetListener (DatePickerDialog.OnDateSetListener dateSetListener)
    {
        this.dateSetListener = dateSetListener;
    }

    @Override
    public void onDateSet (DatePicker view, int year, int month, int dayOfMonth)
    {
        // Passes the picked values straight on to the listener given through setOnDateSetListener.
        dateSetListener.onDateSet (view, year, month, dayOfMonth);
    }
}
