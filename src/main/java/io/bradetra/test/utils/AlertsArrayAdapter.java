package io.bradetra.test.utils;

import android.content.Context;
import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import io.bradetra.test.domain.AlertEvent;
import io.bradetra.test.domain.DriverEvents;
import io.bradetra.test.domain.EventRule;

import java.text.SimpleDateFormat;
import java.util.List;
import java.util.Locale;

/**
 * Flat list of alert rows. A DriverEvents item (UserEvents or SubordinateEvents) is a header row
 * with the driver's name that cannot be clicked; an AlertEvent item shows the rule's icon and name
 * above the event's date and time, e.g. "3/5 2:07 PM".
 */
public class AlertsArrayAdapter extends ArrayAdapter<Object> {

    private static final int HEADER_VIEW_TYPE = 0;
    private static final int EVENT_VIEW_TYPE = 1;
    private static final int ICON_PADDING_DP = 8;

    public AlertsArrayAdapter(Context context, List<Object> items) {
        super(context, android.R.layout.simple_list_item_2, items);
    }

    /**
     * Replaces all rows with the given ones.
     */
    public void updateItems(List<Object> items) {
        setNotifyOnChange(false);
        clear();
        addAll(items);
        notifyDataSetChanged();
    }

    @Override
    public boolean areAllItemsEnabled() {
        return false;
    }

    @Override
    public boolean isEnabled(int position) {
        return getItem(position) instanceof AlertEvent;
    }

    @Override
    public int getViewTypeCount() {
        return 2;
    }

    @Override
    public int getItemViewType(int position) {
        return isEnabled(position) ? EVENT_VIEW_TYPE : HEADER_VIEW_TYPE;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        Object item = getItem(position);

        if (item instanceof DriverEvents) {
            TextView headerText = (TextView) (convertView != null ? convertView
                    : LayoutInflater.from(getContext()).inflate(android.R.layout.simple_list_item_1, parent, false));
            headerText.setTypeface(Typeface.DEFAULT_BOLD);
            headerText.setText(((DriverEvents) item).getFullName());
            return headerText;
        }

        View view = convertView != null ? convertView
                : LayoutInflater.from(getContext()).inflate(android.R.layout.simple_list_item_2, parent, false);
        AlertEvent alertEvent = (AlertEvent) item;
        EventRule rule = alertEvent.getEventRule();

        TextView nameText = (TextView) view.findViewById(android.R.id.text1);
        nameText.setText(rule.getNameId());
        nameText.setCompoundDrawablesWithIntrinsicBounds(rule.getIconId(), 0, 0, 0);
        nameText.setCompoundDrawablePadding((int) (ICON_PADDING_DP * getContext().getResources().getDisplayMetrics().density));

        SimpleDateFormat dateFormat = new SimpleDateFormat("M/d h:mm a", Locale.getDefault());
        ((TextView) view.findViewById(android.R.id.text2)).setText(dateFormat.format(alertEvent.getDate()));

        return view;
    }
}
