package io.bradetra.test.utils;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import io.bradetra.test.domain.Training;
import io.bradetra.test.domain.TrainingCategoryType;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * One row per training: its title above its duration as m:ss, e.g. 85 seconds shows "1:25".
 */
public class TrainingsArrayAdapter extends ArrayAdapter<Training> {

    private final List<Training> trainings;
    private final List<Training> allTrainings;

    /**
     * The given list is the one shown, and filterCategory changes it in place, so the caller can
     * index it by row position. Every training it holds now stays available to later filters.
     */
    public TrainingsArrayAdapter(Context context, List<Training> trainings) {
        super(context, android.R.layout.simple_list_item_2, trainings);
        this.trainings = trainings;
        this.allTrainings = new ArrayList<>(trainings);
    }

    /**
     * ALL shows every training, any other category only the trainings of that category.
     */
    public void filterCategory(TrainingCategoryType category) {
        trainings.clear();
        for (Training training : allTrainings) {
            if (category == TrainingCategoryType.ALL || training.getTrainingCategory() == category) {
                trainings.add(training);
            }
        }
        notifyDataSetChanged();
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View view = convertView != null ? convertView
                : LayoutInflater.from(getContext()).inflate(android.R.layout.simple_list_item_2, parent, false);
        Training training = getItem(position);

        ((TextView) view.findViewById(android.R.id.text1)).setText(training.getTitle());
        ((TextView) view.findViewById(android.R.id.text2)).setText(String.format(Locale.US, "%d:%02d",
                training.getDuration() / 60, training.getDuration() % 60));

        return view;
    }
}
