/*
 * Shows one driving alert in detail: its icon, a name line that can carry the measured value, the
 * date and time, a map pinned at the alert's coordinates and, for infractions only, a suggested
 * training. newInstance serializes the event into the argument bundle, onCreate reads it back into
 * alertEvent, and the view callbacks and onMapReady all read that field, so it must be set before
 * the view is built. The map comes from a child map fragment in the layout, with this fragment as
 * its ready callback. The suggested training is found by mapping the infraction type to a training
 * category and scanning the application's training list.
 */
package io.bradetra.test.fragments;

import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.MarkerOptions;

import io.bradetra.test.R;
import io.bradetra.test.activities.VideoPlayerActivity;
import io.bradetra.test.application.BradeTraApplication;
import io.bradetra.test.domain.AlertEvent;
import io.bradetra.test.domain.GoodDrivingEvent;
import io.bradetra.test.domain.InfractionEvent;
import io.bradetra.test.domain.InfractionType;
import io.bradetra.test.domain.ScoringRule;
import io.bradetra.test.domain.Training;
import io.bradetra.test.domain.TrainingCategoryType;

import java.text.SimpleDateFormat;
import java.util.List;
import java.util.Locale;

public class AlertDetailFragment extends BaseFragment implements OnMapReadyCallback {
    /**
     * Bundle key under which newInstance stores the event and onCreate reads it back.
     */
    private static final String ARG_ALERT_EVENT = "alert_event_param";
    /**
     * Camera zoom level used when centring the map on the alert.
     */
    private static final float ZOOM_VALUE = 16.0f;
    /**
     * Divisor that turns the stored acceleration value into G units for the name line.
     */
    private static final float G_FORCE_CONVERSION_VALUE = 9.81f;

    private AlertEvent alertEvent;

    /**
     * Builds the fragment with the event serialized into its arguments. Infraction rules cast the
     * event to InfractionEvent and all others to GoodDrivingEvent, so the event must be of the
     * subtype its rule implies or the cast throws ClassCastException.
     */
    public static AlertDetailFragment newInstance(AlertEvent alertEvent) {
        AlertDetailFragment fragment = new AlertDetailFragment();
        Bundle args = new Bundle();

        if (alertEvent.getEventRule().isInfraction()) {
            args.putSerializable(ARG_ALERT_EVENT, (InfractionEvent) alertEvent);
        } else {
            args.putSerializable(ARG_ALERT_EVENT, (GoodDrivingEvent) alertEvent);
        }

        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // alertEvent stays null when no arguments were set, and every later callback dereferences
        // it, so the fragment should be created through newInstance.
        if (getArguments() != null) {
            alertEvent = (AlertEvent) getArguments().getSerializable(ARG_ALERT_EVENT);
        }
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View view =  inflater.inflate(R.layout.fragment_alert_detail, container, false);
        // The map fragment is declared inside this fragment's layout, so it is looked up through
        // the child fragment manager; onMapReady runs later, once the map is available.
        SupportMapFragment mapFragment = (SupportMapFragment) getChildFragmentManager().findFragmentById(R.id.alert_detail_infraction_map);
        mapFragment.getMapAsync(this);
        return view;
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // Set the alert icon
        ImageView iconImage = (ImageView) view.findViewById(R.id.alert_detail_infraction_icon);
        iconImage.setImageResource(alertEvent.getEventRule().getIconId());

        // Set the alert name
        TextView nameText = (TextView) view.findViewById(R.id.alert_detail_infraction_name);
        String nameString;
        // Infraction rules may append the measured value on a second line; good-driving events
        // show only the plain name.
        if (alertEvent.getEventRule().isInfraction()) {
            switch (((ScoringRule) alertEvent.getEventRule()).getInfractionType()) {
                case EXCESSIVE_SPEEDING:
                    // Speeding shows the value rounded to whole units with the configured speed
                    // unit, e.g. a value of 87.6 prints as 88 followed by the unit.
                    nameString = String.format(Locale.getDefault(),
                            "%s\n(%.0f %s)",
                            getString(alertEvent.getEventRule().getNameId()),
                            alertEvent.getValue(),
                            BradeTraApplication.SPEED_UNIT_TYPE.getUnit());
                    break;
                case AGGRESSIVE_ACCELERATION:
                case HARD_BRAKING:
                case HARD_TURN:
                    // Acceleration, braking and turn values are divided by 9.81 and shown with
                    // three decimals, e.g. a value of 4.905 gives "(0.500 G)".
                    nameString = String.format(Locale.getDefault(),
                            "%s\n(%.3f G)",
                            getString(alertEvent.getEventRule().getNameId()),
                            (alertEvent.getValue() / G_FORCE_CONVERSION_VALUE));
                    break;
                // Other infraction types show only their name.
                default:
                    nameString = getString(alertEvent.getEventRule().getNameId());
                    break;
            }
        } else {
            nameString = getString(alertEvent.getEventRule().getNameId());
        }
        nameText.setText(nameString);

        // Set the alert date
        SimpleDateFormat dateFormatter = new SimpleDateFormat("M/d", Locale.getDefault());
        TextView dateText = (TextView) view.findViewById(R.id.alert_detail_infraction_date);
        dateText.setText(dateFormatter.format(alertEvent.getDate()));

        // Set the alert time
        SimpleDateFormat timeFormatter = new SimpleDateFormat("h:mm:ss a", Locale.getDefault());
        TextView timeText = (TextView) view.findViewById(R.id.alert_detail_infraction_time);
        // The pattern gives a 12-hour clock with an AM/PM marker, which is lowercased, e.g.
        // "2:07:09 PM" becomes "2:07:09 pm".
        timeText.setText(timeFormatter.format(alertEvent.getDate()).toLowerCase());


        // The training section is filled only for infractions; for good-driving events the whole
        // section is hidden.
        if (alertEvent.getEventRule().isInfraction()) {
            // Declared final so the click listener below can capture it.
            final Training training = getTrainingFromInfraction(((ScoringRule) alertEvent.getEventRule()).getInfractionType());

            ImageView trainingImage = (ImageView) view.findViewById(R.id.alert_detail_infraction_suggested_training_preview);
            // Glide loads the preview image asynchronously from a fixed base address followed by
            // the training's preview path.
            Glide.with(getContext()).load("https://content.example/" + training.getPreview())
                    .into(trainingImage);
            trainingImage.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Opens the video player with the training's video and orientation passed as
                    // string-keyed extras.
                    Intent intent = new Intent(getContext(), VideoPlayerActivity.class);
                    intent.putExtra("BradeTraVideoPlayerLinkExtra", training.getVideo());
                    intent.putExtra("BradeTraVideoPlayerOrientationExtra", training.getOrientation());
                    startActivity(intent);
                }
            });

            // Set the training title
            TextView titleText = (TextView) view.findViewById(R.id.alert_detail_infraction_suggested_training_title);
            titleText.setText(training.getTitle());

            // Set the training button
            Button trainingButton  = (Button) view.findViewById(R.id.alert_detail_infraction_suggested_training_button);
            trainingButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Pushes a new TrainingFragment onto the back stack through
                    // BaseFragment.pushFragment, independent of which training was suggested.
                    pushFragment(TrainingFragment.newInstance());
                }
            });
        } else {
            LinearLayout trainingLayout = (LinearLayout) view.findViewById(R.id.alert_detail_training_section);
            trainingLayout.setVisibility(View.GONE);
        }

    }

    /**
     * Runs once the map is ready: the my-location button is turned off, the camera jumps without
     * animation to the alert's coordinates at zoom 16, and a single marker is placed there.
     */
    @Override
    public void onMapReady(GoogleMap map) {
        map.getUiSettings().setMyLocationButtonEnabled(false);
        LatLng location = new LatLng(alertEvent.getLatitude(), alertEvent.getLongitude());
        map.moveCamera(CameraUpdateFactory.newLatLngZoom(location, ZOOM_VALUE));
        map.addMarker(new MarkerOptions().position(location));
    }

    /**
     * Each time the fragment becomes visible it updates the host's title and navigation highlight
     * and hides both app bar buttons.
     */
    @Override
    public void onResume() {
        super.onResume();
        setTitle(R.string.section_alert_detail);
        setCurrentNavId(R.id.nav_alerts);
        showAppBarButtons(false, false);
    }

    /**
     * Maps the infraction type to a training category, then returns the first training in the
     * application's list whose category equals it. Acceleration and braking share one category. A
     * type with no case keeps the ALL category, and when no training matches, the first entry of
     * the list is returned.
     */
    private Training getTrainingFromInfraction(InfractionType infractionType) {
        TrainingCategoryType trainingCategory = TrainingCategoryType.ALL;
        switch (infractionType) {
            case EXCESSIVE_SPEEDING:
                trainingCategory = TrainingCategoryType.EXCESSIVE_SPEEDING_TRAINING;
                break;
            case AGGRESSIVE_ACCELERATION:
                trainingCategory = TrainingCategoryType.AGGRESSIVE_ACCELERATION_AND_HARD_BRAKING_TRAINING;
                break;
            case HARD_BRAKING:
                trainingCategory = TrainingCategoryType.AGGRESSIVE_ACCELERATION_AND_HARD_BRAKING_TRAINING;
                break;
            case HARD_TURN:
                trainingCategory = TrainingCategoryType.HARD_TURN_TRAINING;
                break;
            case PHONE_USAGE:
                trainingCategory = TrainingCategoryType.PHONE_USAGE_TRAINING;
                break;
            case AFTER_HOURS_USE:
                trainingCategory = TrainingCategoryType.AFTER_HOURS_USE_TRAINING;
                break;
        }

        List<Training> trainingList = BradeTraApplication.getInstance().getTrainings();
        for (Training training : trainingList) {
            if (training.getTrainingCategory().equals(trainingCategory)) {
                return training;
            }
        }

        return trainingList.get(0);
    }
}
