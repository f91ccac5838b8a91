/*
 * Shows the driving scorecard for the logged-in driver or one of their subordinates, chosen in a
 * spinner, together with the vehicle/monitoring status and a phone lock icon. onResume takes a
 * snapshot of the DrivingInspectorService flags into fields, registers two broadcast receivers
 * that onPause unregisters, and calls refreshData. refreshData either fetches main-screen data
 * over the REST API or reuses the driver cached in the application instance, then hands the result
 * to updateContent. updateContent rebuilds the spinner and calls updateDriverParameters for the
 * counts and score and updateVehicleParameters for the status texts. The vehicle receiver
 * overwrites the same flag fields and redraws only the status part.
 */
package io.bradetra.test.fragments;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import io.bradetra.test.R;
import io.bradetra.test.application.BradeTraApplication;
import io.bradetra.test.domain.Driver;
import io.bradetra.test.domain.Login;
import io.bradetra.test.domain.MainScreenRequest;
import io.bradetra.test.domain.Periods;
import io.bradetra.test.domain.ScoringRule;
import io.bradetra.test.domain.ServiceResponse;
import io.bradetra.test.domain.TotalInfractions;
import io.bradetra.test.services.DrivingInspectorService;
import io.bradetra.test.services.RestApiCallback;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;

public class ScorecardFragment extends BaseFragment {

    public static ScorecardFragment newInstance(){
        return new ScorecardFragment();
    }

    public static final String UPDATE_DRIVER_INFORMATION_ACTION = "SAFE_DRIVER_UPDATE_DRIVER_INFORMATION_ACTION"; //NON-NLS

    /**
     * Registered only between onResume and onPause. When the last period is being viewed it passes
     * false, so the cached driver is redrawn without a request; for any other period it fetches
     * again.
     */
    private BroadcastReceiver updateDriverInformationBroadcastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            boolean lastPeriod = BradeTraApplication.getInstance().getPeriods().isLastPeriod();
            refreshData(!lastPeriod);
        }
    };

    public static final String UPDATE_VEHICLE_INFORMATION_ACTION = "SAFE_DRIVER_UPDATE_VEHICLE_INFORMATION_ACTION"; //NON-NLS

    public static final String UPDATE_VEHICLE_INFORMATION_LOCKED_EXTRA = "BradeTraVehicleInformationLockedExtra"; //NON-NLS
    public static final String UPDATE_VEHICLE_INFORMATION_COPILOT_EXTRA = "BradeTraVehicleInformationCopilotExtra"; //NON-NLS
    public static final String UPDATE_VEHICLE_INFORMATION_SERVICE_EXTRA = "BradeTraVehicleInformationServiceExtra"; //NON-NLS
    public static final String UPDATE_VEHICLE_INFORMATION_MONITORING_EXTRA = "BradeTraVehicleInformationMonitoringExtra"; //NON-NLS
    public static final String UPDATE_VEHICLE_INFORMATION_DESCRIPTION_EXTRA = "BradeTraVehicleInformationDescriptionExtra"; //NON-NLS
    public static final String UPDATE_VEHICLE_INFORMATION_DEVICE_EXTRA = "BradeTraVehicleInformationDeviceExtra"; //NON-NLS

    /**
     * The broadcast is ignored unless all six extras are present, so a partial update never
     * changes the flags. The locked value is taken as sent; the copilot check that onResume
     * applies is not made here.
     */
    private BroadcastReceiver updateVehicleInformationBroadcastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if(intent != null &&
                intent.hasExtra(UPDATE_VEHICLE_INFORMATION_LOCKED_EXTRA) &&
                intent.hasExtra(UPDATE_VEHICLE_INFORMATION_COPILOT_EXTRA) &&
                intent.hasExtra(UPDATE_VEHICLE_INFORMATION_SERVICE_EXTRA) &&
                intent.hasExtra(UPDATE_VEHICLE_INFORMATION_MONITORING_EXTRA) &&
                intent.hasExtra(UPDATE_VEHICLE_INFORMATION_DESCRIPTION_EXTRA) &&
                intent.hasExtra(UPDATE_VEHICLE_INFORMATION_DEVICE_EXTRA)){
                locked = intent.getBooleanExtra(UPDATE_VEHICLE_INFORMATION_LOCKED_EXTRA, false);
                isCopilot = intent.getBooleanExtra(UPDATE_VEHICLE_INFORMATION_COPILOT_EXTRA, false);
                serviceActivated = intent.getBooleanExtra(UPDATE_VEHICLE_INFORMATION_SERVICE_EXTRA, false);
                monitoringNotified = intent.getBooleanExtra(UPDATE_VEHICLE_INFORMATION_MONITORING_EXTRA, false);
                device = intent.getBooleanExtra(UPDATE_VEHICLE_INFORMATION_DEVICE_EXTRA, false);
                vehicleDescription = intent.getStringExtra(UPDATE_VEHICLE_INFORMATION_DESCRIPTION_EXTRA);

                lockButton.setVisibility(locked ? View.VISIBLE : View.GONE);

                // Redraws status texts and phone icon from the fields just set; the score and
                // counts are left as they are.
                updateVehicleParameters();
            }
        }
    };

    /**
     * Status flags shared by onResume, the vehicle receiver, the lock button and
     * updateVehicleParameters. device is set only by the vehicle broadcast, so onResume keeps
     * whatever value it last had.
     */
    private boolean locked;
    private boolean isCopilot;
    private boolean serviceActivated;
    private boolean monitoringNotified;
    private boolean device;
    private String vehicleDescription;

    /**
     * Driver last passed to updateContent. The spinner listener reads it, so selections made
     * before the first update do nothing.
     */
    private Driver shownDriver;
    private Spinner driverSpinner;
    private ArrayAdapter<String> driversArrayAdapter;
    private TextView driverText;
    private TextView vehicleText;
    private ImageView phoneStatus;
    private TextView scoreText;
    private TextView excessiveSpeedingText;
    private TextView hardBrakingText;
    private TextView phoneUsageText;
    private TextView afterHoursUseText;
    private TextView hardTurnsText;
    private TextView aggressiveAccelerationText;
    private RelativeLayout loadingMask;
    private Button lockButton;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_scorecard, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // Starts with a single entry, the driver's name or a generic "me" label. Subordinates are
        // added later by updateContent.
        ArrayList<String> driversNamesList = new ArrayList<>();

        Driver driver = BradeTraApplication.getInstance().getDriver();
        if(driver != null) {
            driversNamesList.add(driver.getFirstName() + " " + driver.getLastName());
        } else {
            driversNamesList.add(getString(R.string.scorecard_me));
        }

        driversArrayAdapter = new ArrayAdapter<>(getContext(), R.layout.scorecard_spinner_item, driversNamesList);
        driversArrayAdapter.setDropDownViewResource(R.layout.scorecard_spinner_dropdown_item);

        driverSpinner = (Spinner) view.findViewById(R.id.scorecard_driver_spinner);
        driverSpinner.setAdapter(driversArrayAdapter);
        driverSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                Login login = BradeTraApplication.getInstance().getLogin();
                Driver driver = shownDriver;

                if(driver != null) {
                    // Position 0 is the shown driver and position n is subordinate n - 1. For
                    // example, with entries [driver, A, B], position 2 shows getSubordinate(1),
                    // which is B.
                    if(position == 0) {
                        updateDriverParameters(driver, login.getScoreBaseLine(), login.getScoringRules());
                    } else if(position > 0) {
                        updateDriverParameters(driver.getSubordinate(position - 1), login.getScoreBaseLine(), login.getScoringRules());
                    }
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });

        driverText = (TextView) view.findViewById(R.id.scorecard_driver_text);
        vehicleText = (TextView) view.findViewById(R.id.scorecard_vehicle_text);
        phoneStatus = (ImageView) view.findViewById(R.id.scorecard_phone_status);
        scoreText = (TextView) view.findViewById(R.id.scorecard_score_value);
        excessiveSpeedingText = (TextView) view.findViewById(R.id.scorecard_excessive_speeding);
        hardBrakingText = (TextView) view.findViewById(R.id.scorecard_hard_braking);
        phoneUsageText = (TextView) view.findViewById(R.id.scorecard_phone_usage);
        afterHoursUseText = (TextView) view.findViewById(R.id.scorecard_after_hours_use);
        hardTurnsText = (TextView) view.findViewById(R.id.scorecard_hard_turns);
        aggressiveAccelerationText = (TextView) view.findViewById(R.id.scorecard_aggressive_acceleration);
        loadingMask = (RelativeLayout) view.findViewById(R.id.loading_mask);

        lockButton = (Button) view.findViewById(R.id.scorecard_lock_button);
        lockButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Only a non-copilot user gets the dialog. The button is visible only while locked
                // is true, and onResume never sets locked while copilot.
                if(!isCopilot) {
                    AlertDialog alertDialog = new AlertDialog.Builder(getContext())
                            .setMessage(R.string.scorecard_driver_question)
                            .setPositiveButton(R.string.scorecard_driver_question_yes, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    // The positive answer only shows the over-blocking-speed
                                    // message; no mode change is requested.
                                    Toast.makeText(getContext(), R.string.over_blocking_speed_message, Toast.LENGTH_LONG).show();

                                    dialog.dismiss();
                                }
                            })
                            .setNegativeButton(R.string.scorecard_driver_question_no, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    // The mask stays up until requestPassengerMode calls back with
                                    // a result code.
                                    loadingMask.setVisibility(View.VISIBLE);
                                    dialog.dismiss();
                                    DrivingInspectorService.Companion.requestPassengerMode(getContext(), new Function1<Integer, Unit>() {
                                        @Override
                                        public Unit invoke(Integer result) {
                                            loadingMask.setVisibility(View.GONE);

                                            // Only the unique-driver and success codes have their
                                            // own messages. Every other code falls through to the
                                            // missing-information toast.
                                            switch (result) {
                                                case DrivingInspectorService.PASSENGER_MODE_RESULT_UNIQUE_DRIVER:
                                                    Toast.makeText(getContext(), R.string.scorecard_unique_driver, Toast.LENGTH_LONG).show();
                                                    break;
                                                case DrivingInspectorService.PASSENGER_MODE_RESULT_SUCCESS:
                                                    Toast.makeText(getContext(), R.string.scorecard_passenger_mode_activated, Toast.LENGTH_LONG).show();
                                                    break;
                                                default:
                                                    Toast.makeText(getContext(), R.string.scorecard_missing_info, Toast.LENGTH_LONG).show();
                                                    break;
                                            }

                                            return null;
                                        }
                                    });
                                }
                            }).create();
                    alertDialog.show();
                }
            }
        });
    }

    @Override
    public void onResume() {
        super.onResume();

        setTitle(R.string.section_scorecard);
        setCurrentNavId(R.id.nav_scorecard);
        showAppBarButtons(true, true);

        // Receivers are registered here and unregistered in onPause, so broadcasts only update the
        // screen while it is in the foreground.
        getActivity().registerReceiver(updateDriverInformationBroadcastReceiver, new IntentFilter(UPDATE_DRIVER_INFORMATION_ACTION));
        getActivity().registerReceiver(updateVehicleInformationBroadcastReceiver, new IntentFilter(UPDATE_VEHICLE_INFORMATION_ACTION));

        isCopilot = DrivingInspectorService.Companion.getCopilot();
        // A copilot is never treated as locked, whatever the service reports about blocking speed.
        locked = !isCopilot && DrivingInspectorService.Companion.getOverBlockingSpeed();
        serviceActivated = DrivingInspectorService.Companion.getServiceRunning();
        monitoringNotified = DrivingInspectorService.Companion.getMonitoringNotified();
        vehicleDescription = DrivingInspectorService.Companion.getVehicleDescription();

        lockButton.setVisibility(locked ? View.VISIBLE : View.GONE);

        boolean refresh = true;

        // With no cached driver, the period is reset to the last one and a fetch follows. A cached
        // driver whose period equals the current period, while the last period is shown, is
        // redrawn without a request.
        if(BradeTraApplication.getInstance().getDriver() == null) {
            BradeTraApplication.getInstance().getPeriods().setLastPeriod();
        } else if(BradeTraApplication.getInstance().getPeriods().isLastPeriod() &&
                BradeTraApplication.getInstance().getDriver().getPeriod() != null &&
                BradeTraApplication.getInstance().getDriver().getPeriod().equals(
                        BradeTraApplication.getInstance().getPeriods().getCurrentPeriod())) {
            refresh = false;
        }

        refreshData(refresh);
    }

    @Override
    public void onPause() {
        // Must match the two registrations in onResume; unregistering a receiver that is not
        // registered throws.
        getActivity().unregisterReceiver(updateDriverInformationBroadcastReceiver);
        getActivity().unregisterReceiver(updateVehicleInformationBroadcastReceiver);
        super.onPause();
    }

    /**
     * Entry order must match the indexes the spinner listener and updateContent use: the driver
     * first, then subordinates in getSubordinates order. A null driver gives just the "me" label.
     */
    private ArrayList<String> getDriverArrayList(Driver driver) {
        ArrayList<String> driversNamesList = new ArrayList<>();

        if(driver != null) {
            driversNamesList.add(driver.getFirstName() + " " + driver.getLastName());

            for(Driver subordinate : driver.getSubordinates()) {
                driversNamesList.add(subordinate.getFirstName() + " " + subordinate.getLastName());
            }
        } else {
            driversNamesList.add(getString(R.string.scorecard_me));
        }

        return driversNamesList;
    }

    /**
     * Needs an attached activity and a login; otherwise it does nothing. The network is used only
     * when refresh is true and a connection exists. In every other case the cached driver is
     * shown, or the error dialog if there is none.
     */
    private void refreshData(boolean refresh) {
        final Login login = BradeTraApplication.getInstance().getLogin();

        if(getActivity() != null && login != null) {
            if (refresh && BradeTraApplication.getInstance().getRestApiManager().hasInternetConnection()) {
                loadingMask.setVisibility(View.VISIBLE);

                final Periods periods = BradeTraApplication.getInstance().getPeriods();
                MainScreenRequest request = new MainScreenRequest(
                        login.getUserId(), periods.getCurrentPeriod());

                BradeTraApplication.getInstance().getRestApiManager().requestMainScreen(request, new RestApiCallback() {
                    @Override
                    public void onResponse(ServiceResponse response) {
                        // The response can arrive after the fragment is detached; then the views
                        // are left untouched.
                        if (getActivity() != null) {
                            loadingMask.setVisibility(View.GONE);

                            Driver driver = null;

                            if (response.getStatus().equals("success")) {
                                driver = new Driver(response.getData(), periods.getCurrentPeriod());

                                // Only data for the last period replaces the application-wide
                                // driver, so viewing an older period never overwrites the cached
                                // current data.
                                if(periods.isLastPeriod()) {
                                    BradeTraApplication.getInstance().setDriver(driver);
                                }
                            }

                            // A failed response falls back to the cached driver, so stale data is
                            // shown rather than nothing.
                            if(driver == null) {
                                driver = BradeTraApplication.getInstance().getDriver();
                            }

                            if (driver != null) {
                                updateContent(driver, login.getScoreBaseLine(), login.getScoringRules());
                            } else {
                                // With neither fresh nor cached data, the user is asked to retry.
                                requestDriverInformation();
                            }
                        }
                    }
                });
            } else {
                Driver driver = BradeTraApplication.getInstance().getDriver();
                if (driver != null) {
                    updateContent(driver, login.getScoreBaseLine(), login.getScoringRules());
                } else {
                    requestDriverInformation();
                }
            }
        }
    }

    private void requestDriverInformation() {
        AlertDialog alertDialog = new AlertDialog.Builder(getContext())
                .setMessage(R.string.scorecard_error_requesting_driver_information_message)
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // OK always retries with refresh forced to true. If it fails again the
                        // same dialog comes back, so the retry repeats until data arrives.
                        refreshData(true);

                        dialog.dismiss();
                    }
                }).create();
        alertDialog.show();
    }

    private void updateContent(Driver driver, float scoreBaseLine, List<ScoringRule> scoringRules) {
        if(driver != null) {
            shownDriver = driver;
            ArrayList<String> driversNamesList = getDriverArrayList(driver);

            // The adapter is rebuilt each time so subordinates from the new response replace the
            // earlier list.
            driversArrayAdapter.clear();
            driversArrayAdapter.addAll(driversNamesList);
            driversArrayAdapter.notifyDataSetChanged();

            int position = driverSpinner.getSelectedItemPosition();
            // Keeps the user's current spinner choice across refreshes. A position of 0 or below,
            // including the no-selection value -1, shows the main driver.
            if (position <= 0) {
                updateDriverParameters(driver, scoreBaseLine, scoringRules);
            } else {
                updateDriverParameters(driver.getSubordinate(position - 1), scoreBaseLine, scoringRules);
            }
        }

        // Runs even when driver is null, so the status part is always refreshed.
        updateVehicleParameters();
    }

    private void updateDriverParameters(Driver driver, float scoreBaseLine, List<ScoringRule> scoringRules) {
        int excessiveSpeeding = 0;
        int hardBraking = 0;
        int phoneUsage = 0;
        int afterHoursUse = 0;
        int hardTurn = 0;
        int aggressiveAcceleration = 0;

        // Each known infraction type fills its own counter. A later entry of the same type
        // overwrites an earlier one, and types that never appear stay at 0.
        for(TotalInfractions totalInfractions : driver.getInfractions()) {
            switch(totalInfractions.getInfractionType()) {
                case EXCESSIVE_SPEEDING:
                    excessiveSpeeding = totalInfractions.getTotal();
                    break;
                case HARD_BRAKING:
                    hardBraking = totalInfractions.getTotal();
                    break;
                case AGGRESSIVE_ACCELERATION:
                    aggressiveAcceleration = totalInfractions.getTotal();
                    break;
                case PHONE_USAGE:
                    phoneUsage = totalInfractions.getTotal();
                    break;
                case HARD_TURN:
                    hardTurn = totalInfractions.getTotal();
                    break;
                case AFTER_HOURS_USE:
                    afterHoursUse = totalInfractions.getTotal();
                    break;
                default:
                    break;
            }
        }

        // The score is rounded to a whole number in the default locale; for example, 87.6 is shown
        // as "88".
        String score = String.format(Locale.getDefault(), "%.0f", driver.getScore(scoreBaseLine, scoringRules)); //NON-NLS
        String excessiveSpeedingCount = String.valueOf(excessiveSpeeding);
        String hardBrakingCount = String.valueOf(hardBraking);
        String phoneUsageCount = String.valueOf(phoneUsage);
        String afterHoursUseCount = String.valueOf(afterHoursUse);
        String hardTurnCount = String.valueOf(hardTurn);
        String aggressiveAccelerationCount = String.valueOf(aggressiveAcceleration);

        scoreText.setText(score);
        excessiveSpeedingText.setText(excessiveSpeedingCount);
        hardBrakingText.setText(hardBrakingCount);
        phoneUsageText.setText(phoneUsageCount);
        afterHoursUseText.setText(afterHoursUseCount);
        hardTurnsText.setText(hardTurnCount);
        aggressiveAccelerationText.setText(aggressiveAccelerationCount);
    }

    private void updateVehicleParameters() {
        // Status depends on three flags. Service off shows "searching vehicle". Service on and
        // monitoring notified shows passenger or activated mode with the vehicle description.
        // Service on but not notified depends on whether a device was detected.
        if(serviceActivated) {
            if(monitoringNotified) {
                if(isCopilot) {
                    driverText.setText(R.string.scorecard_passenger_mode);
                } else {
                    driverText.setText(R.string.scorecard_bradetra_activated);
                }
                if(vehicleDescription != null) {
                    // Any description containing "dummy", in any letter case, is shown as an
                    // unknown vehicle instead of its raw text.
                    if(vehicleDescription.toLowerCase().contains("dummy")) {
                        vehicleText.setText(R.string.scorecard_vehicle_unknown);
                    } else {
                        vehicleText.setText(vehicleDescription);
                    }
                } else {
                    vehicleText.setText("");
                }
            } else {
                if(device) {
                    driverText.setText(R.string.scorecard_vehicle_detected);
                    vehicleText.setText(R.string.scorecard_ready_to_start);
                } else {
                    driverText.setText(R.string.scorecard_bradetra_ready);
                    vehicleText.setText("");
                }
            }
        } else {
            driverText.setText(R.string.scorecard_searching_vehicle);
            vehicleText.setText("");
        }
        // The icon follows the locked flag on every call, including the calls made from the
        // vehicle receiver.
        if(locked) {
            phoneStatus.setImageResource(R.drawable.ic_phone_locked);
        } else {
            phoneStatus.setImageResource(R.drawable.ic_phone_unlocked);
        }
    }
}
