/*
 * Shows training videos filtered by a category chosen in a spinner and opens the video player for
 * a tapped entry. The spinner lists TrainingCategoryType.names() and maps the chosen position back
 * through TrainingCategoryType.values(), so the two must list categories in the same order. The
 * training list is copied from the application into the fragment and handed to
 * TrainingsArrayAdapter, which the spinner then filters. onResume only sets the title, the
 * selected navigation entry and the app bar buttons.
 */
package io.bradetra.test.fragments;

import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.FragmentActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.Spinner;

import io.bradetra.test.R;
import io.bradetra.test.activities.VideoPlayerActivity;
import io.bradetra.test.application.BradeTraApplication;
import io.bradetra.test.domain.Training;
import io.bradetra.test.domain.TrainingCategoryType;
import io.bradetra.test.utils.TrainingsArrayAdapter;

import java.util.ArrayList;

public class TrainingFragment extends BaseFragment
{
    /**
     * Assigned after the spinner listener is registered; the listener reads this field when it
     * fires, not when it is set up.
     */
    private TrainingsArrayAdapter trainingsArrayAdapter;
    /**
     * The fragment's own copy of the application's trainings, also used to look up the tapped
     * entry.
     */
    private ArrayList<Training> trainings;

    public static TrainingFragment newInstance()
    {
        TrainingFragment fragment = new TrainingFragment();
        return fragment;
    }

    public TrainingFragment()
    {
        // Required empty public constructor
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        return inflater.inflate(R.layout.fragment_training, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState)
    {
        super.onViewCreated(view, savedInstanceState);

        ArrayAdapter<String> trainingCategoryAdapter = new ArrayAdapter<>(getContext(), R.layout.training_spinner_item, TrainingCategoryType.names());
        trainingCategoryAdapter.setDropDownViewResource(R.layout.training_spinner_dropdown_item);

        Spinner trainingCategorySpinner = view.findViewById(R.id.training_category_spinner);
        trainingCategorySpinner.setAdapter(trainingCategoryAdapter);
        trainingCategorySpinner.setOnItemSelectedListener(new Spinner.OnItemSelectedListener()
        {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id)
            {
                // Relies on names() and values() having the same order and length, or the index
                // would pick the wrong category or fall out of range.
                TrainingCategoryType selectedTrainingCategory = TrainingCategoryType.values()[position];
                trainingsArrayAdapter.filterCategory(selectedTrainingCategory);
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent)
            {

            }
        });

        // Copying into a new list means later changes to the application's list do not reach this
        // adapter.
        trainings = new ArrayList<>();
        trainings.addAll(BradeTraApplication.getInstance().getTrainings());
        trainingsArrayAdapter = new TrainingsArrayAdapter(getContext(), trainings);
        // Starts filtered to AFTER_HOURS_USE_TRAINING so the list shows that category before the
        // spinner reports any selection.
        trainingsArrayAdapter.filterCategory(TrainingCategoryType.AFTER_HOURS_USE_TRAINING);

        ListView trainingList = view.findViewById(R.id.training_list);
        trainingList.setAdapter(trainingsArrayAdapter);
        trainingList.setOnItemClickListener(new ListView.OnItemClickListener()
        {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id)
            {
                FragmentActivity activity = getActivity();

                // getActivity() returns null once the fragment is detached, so no intent is
                // started then.
                if(activity != null)
                {
                    // Uses the click position as an index into the fragment's trainings list.
                    Training training = trainings.get(position);

                    Intent videoPlayerActivityIntent = new Intent(activity, VideoPlayerActivity.class);
                    // The player activity receives the video link and orientation under these two
                    // string keys, which it must read with the same names.
                    videoPlayerActivityIntent.putExtra("BradeTraVideoPlayerLinkExtra", training.getVideo());
                    videoPlayerActivityIntent.putExtra("BradeTraVideoPlayerOrientationExtra", training.getOrientation());
                    startActivity(videoPlayerActivityIntent);
                }
            }
        });
    }

    @Override
    public void onResume()
    {
        super.onResume();

        setTitle(R.string.section_training_videos);
        setCurrentNavId(R.id.nav_training);
        showAppBarButtons(false, false);
    }
}
