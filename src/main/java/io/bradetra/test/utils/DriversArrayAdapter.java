package io.bradetra.test.utils;

import android.content.Context;
import android.widget.ArrayAdapter;

import io.bradetra.test.R;

import java.util.List;

/**
 * Driver names for the alerts driver spinner, shown with the same item layouts as the scorecard
 * spinner.
 */
public class DriversArrayAdapter extends ArrayAdapter<String> {

    public DriversArrayAdapter(Context context, List<String> driversNames) {
        super(context, R.layout.scorecard_spinner_item, driversNames);
        setDropDownViewResource(R.layout.scorecard_spinner_dropdown_item);
    }
}
