package io.bradetra.test.utils;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import io.bradetra.test.domain.EventRule;

import java.text.DecimalFormat;
import java.util.List;

/**
 * One row per rule: its icon and name above its points, taken off for an infraction ("-10") and
 * added for good driving ("+2.5").
 */
public class ScoringRulesArrayAdapter extends ArrayAdapter<EventRule> {

    private static final int ICON_PADDING_DP = 8;

    public ScoringRulesArrayAdapter(Context context, List<EventRule> rules) {
        super(context, android.R.layout.simple_list_item_2, rules);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View view = convertView != null ? convertView
                : LayoutInflater.from(getContext()).inflate(android.R.layout.simple_list_item_2, parent, false);
        EventRule rule = getItem(position);

        TextView nameText = (TextView) view.findViewById(android.R.id.text1);
        nameText.setText(rule.getNameId());
        nameText.setCompoundDrawablesWithIntrinsicBounds(rule.getIconId(), 0, 0, 0);
        nameText.setCompoundDrawablePadding((int) (ICON_PADDING_DP * getContext().getResources().getDisplayMetrics().density));

        String points = new DecimalFormat("0.##").format(rule.getPoints());
        ((TextView) view.findViewById(android.R.id.text2)).setText((rule.isInfraction() ? "-" : "+") + points);

        return view;
    }
}
