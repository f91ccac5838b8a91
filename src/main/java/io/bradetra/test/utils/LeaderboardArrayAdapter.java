package io.bradetra.test.utils;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import io.bradetra.test.domain.Leader;

import java.util.List;

/**
 * One row per leader: "position. name" above the points, e.g. "1. Ann Lee" and "95".
 */
public class LeaderboardArrayAdapter extends ArrayAdapter<Leader> {

    public LeaderboardArrayAdapter(Context context, List<Leader> leaders) {
        super(context, android.R.layout.simple_list_item_2, leaders);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View view = convertView != null ? convertView
                : LayoutInflater.from(getContext()).inflate(android.R.layout.simple_list_item_2, parent, false);
        Leader leader = getItem(position);

        ((TextView) view.findViewById(android.R.id.text1)).setText(leader.getPosition() + ". " + leader.getDriverName());
        ((TextView) view.findViewById(android.R.id.text2)).setText(String.valueOf(leader.getPoints()));

        return view;
    }
}
