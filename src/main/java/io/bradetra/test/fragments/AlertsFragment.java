/*
 * Lists the current period's alerts for the signed-in driver and any subordinates, with a spinner
 * to filter by driver. refreshData fetches events from the REST API when logged in and online,
 * caching them encrypted in shared preferences for the last period, and otherwise falls back to
 * that cache; if neither yields events, a dialog offers a retry. refreshContent builds the spinner
 * names and list adapter, and getEventList turns a selected name into rows. Refreshes run on each
 * resume and on each UPDATE_ALERTS_INFORMATION_ACTION broadcast while resumed; tapping a row opens
 * AlertDetailFragment.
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
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;

import io.bradetra.test.R;
import io.bradetra.test.application.BradeTraApplication;
import io.bradetra.test.domain.AlertEvent;
import io.bradetra.test.domain.Driver;
import io.bradetra.test.domain.Login;
import io.bradetra.test.domain.Periods;
import io.bradetra.test.domain.ServiceResponse;
import io.bradetra.test.domain.ShowInfractionsRequest;
import io.bradetra.test.domain.SubordinateEvents;
import io.bradetra.test.domain.UserEvents;
import io.bradetra.test.services.RestApiCallback;
import io.bradetra.test.utils.AlertsArrayAdapter;
import io.bradetra.test.utils.DriversArrayAdapter;
import io.bradetra.test.utils.SharedPreferenceUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class AlertsFragment extends BaseFragment {
    /**
     * Broadcast action that triggers a refresh while the fragment is resumed.
     */
    public static final String UPDATE_ALERTS_INFORMATION_ACTION = "SAFE_DRIVER_UPDATE_ALERTS_INFORMATION_ACTION";
    private Spinner driversSpinner;
    private ListView alertsList;
    private TextView messageText;
    private RelativeLayout loadingMask;

    /**
     * Spinner labels, rebuilt by every refreshContent; their order matches spinner positions, so
     * onItemSelected indexes this list directly.
     */
    private ArrayList<String> driversNames;

    /**
     * Result of cloneUserInfractions on the latest events; getEventList reads only this field,
     * never the events passed to refreshContent.
     */
    private UserEvents localUserEvents;
    private AlertsArrayAdapter alertsAdapter;

    // Newest events first
    private Comparator<AlertEvent> comparator = new Comparator<AlertEvent>() {
        @Override
        public int compare(AlertEvent lhs, AlertEvent rhs) {
            // Comparing rhs to lhs reverses natural date order, so a later date sorts before an
            // earlier one.
            return rhs.getDate().compareTo(lhs.getDate());
        }
    };

    /**
     * Registered in onResume and unregistered in onPause, so broadcasts refresh only while the
     * fragment is in the foreground; the two calls must stay paired, since unregistering a
     * receiver that is not registered throws.
     */
    private BroadcastReceiver broadcastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            refreshData();
        }
    };

    public AlertsFragment() {}

    public static AlertsFragment newInstance() {
        AlertsFragment fragment = new AlertsFragment();
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_alerts, container, false);

        return view;
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // Set up driver spinner
        driversSpinner = (Spinner) view.findViewById(R.id.alerts_driver_spinner);
        driversSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // A disabled spinner means only one driver exists and refreshContent already
                // filled the list, so selections are ignored; otherwise the chosen label is turned
                // into rows and pushed into the existing adapter.
                if (driversSpinner.isEnabled()) {
                    String selectedName = driversNames.get(position);
                    ArrayList<Object> eventList = getEventList(selectedName);
                    alertsAdapter.updateItems(eventList);
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {}
        });

        // Set up alerts list
        alertsList = (ListView) view.findViewById(R.id.alerts_alerts_list);
        alertsList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                AlertEvent alert = (AlertEvent) alertsAdapter.getItem(position);
                // The tapped row is serialized into the detail fragment's arguments by
                // AlertDetailFragment.newInstance.
                AlertDetailFragment fragment = AlertDetailFragment.newInstance(alert);
                pushFragment(fragment);
            }
        });

        // Text message
        messageText = (TextView) view.findViewById(R.id.alerts_message_text);

        loadingMask = (RelativeLayout) view.findViewById(R.id.loading_mask);

    }

    @Override
    public void onResume() {
        super.onResume();
        setTitle(R.string.section_alerts);
        setCurrentNavId(R.id.nav_alerts);
        showAppBarButtons(true, false);
        // Refreshing on every resume reloads the data when returning from the detail screen.
        getActivity().registerReceiver(broadcastReceiver, new IntentFilter(UPDATE_ALERTS_INFORMATION_ACTION));
        refreshData();
    }

    @Override
    public void onPause() {
        // Mirrors the registration done in onResume.
        getActivity().unregisterReceiver(broadcastReceiver);
        super.onPause();
    }

    /**
     * Online with a login, it shows the loading mask and requests infractions for the current
     * period; offline or logged out, it reads the cached events directly. Does nothing once
     * detached, since a broadcast or the retry dialog can call it after the fragment has left.
     */
    private void refreshData() {
        if (getActivity() != null) {
            Login login = BradeTraApplication.getInstance().getLogin();

            if (login != null && BradeTraApplication.getInstance().getRestApiManager().hasInternetConnection()) {
                loadingMask.setVisibility(View.VISIBLE);
                final Periods periods = BradeTraApplication.getInstance().getPeriods();
                ShowInfractionsRequest infractionsRequest = new ShowInfractionsRequest(login.getUserId(), periods.getCurrentPeriod());
                BradeTraApplication.getInstance().getRestApiManager().requestShowInfractions(infractionsRequest, new RestApiCallback() {
                    @Override
                    public void onResponse(ServiceResponse response) {
                        // The response can arrive after the fragment was detached, so views are
                        // touched only while an activity is still attached.
                        if (getActivity() != null) {
                            loadingMask.setVisibility(View.GONE);
                            UserEvents userEvents = null;
                            // Only a status of exactly "success" is parsed; any other status falls
                            // through to the cache.
                            if (response.getStatus().equals("success")) {
                                userEvents = new UserEvents(response.getData());
                                // The cache is written only when the current period is the last
                                // one, so viewing another period does not overwrite it.
                                if (periods.isLastPeriod()) {
                                    String eventsKey = SharedPreferenceUtils.ENCRYPTED_EVENTS_KEY;
                                    String eventsValue = SharedPreferenceUtils.encryptValue(SharedPreferenceUtils.parseObjectToJson(userEvents));
                                    BradeTraApplication.getInstance().getSharedPreferences().edit().putString(eventsKey, eventsValue).apply();
                                }
                            }

                            // A failed request falls back to cached events; with nothing cached
                            // either, the retry dialog is shown.
                            if (userEvents == null) {
                                userEvents = getUserEvents();
                            }

                            if (userEvents != null) {
                                refreshContent(userEvents);
                            } else {
                                requestAlertsInformation();
                            }
                        }
                    }
                });
            } else {
                UserEvents userEvents = getUserEvents();
                if (userEvents != null) {
                    refreshContent(userEvents);
                } else {
                    requestAlertsInformation();
                }
            }
        }
    }

    /**
     * The stored string is decrypted and then parsed from JSON; returns null when nothing is
     * stored under the key.
     */
    private UserEvents getUserEvents() {
        String infractionsKey = SharedPreferenceUtils.ENCRYPTED_EVENTS_KEY;
        String infractionsValue = BradeTraApplication.getInstance().getSharedPreferences().getString(infractionsKey, null);
        UserEvents userEvents = null;
        if (infractionsValue != null) {
            infractionsValue = SharedPreferenceUtils.decryptValue(infractionsValue);
            userEvents = SharedPreferenceUtils.parseJsonToObject(infractionsValue,  UserEvents.class);
        }
        return userEvents;
    }

    /**
     * Shows an error dialog whose OK button calls refreshData again, so a failed load can be
     * retried repeatedly.
     */
    private void requestAlertsInformation() {
        new AlertDialog.Builder(getContext())
                .setMessage(R.string.alerts_error_requesting_information_message)
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        refreshData();
                        dialog.dismiss();
                    }
                })
                .create()
                .show();
    }

    /**
     * With subordinates, the names are the "all" label, the driver's own name (or the "me" label
     * without a driver), then each subordinate's full name, e.g. two subordinates give four
     * entries, and the list starts on "all". Without subordinates, the only name is the driver's,
     * the spinner is disabled, and an empty event list shows a message instead of the list.
     */
    private void refreshContent(UserEvents userEvents) {
        // Clears the empty-state view a previous call may have left before deciding what to show.
        alertsList.setVisibility(View.VISIBLE);
        messageText.setText("");
        driversNames = new ArrayList<>();
        localUserEvents = userEvents.cloneUserInfractions();
        if (userEvents != null) {
            if (userEvents.subordinatesSize() > 0) {
                driversNames.add(getString(R.string.alerts_all));
                Driver driver = BradeTraApplication.getInstance().getDriver();
                if (driver != null) {
                    driversNames.add(driver.getFirstName() + " " + driver.getLastName());
                } else {
                    driversNames.add(getString(R.string.scorecard_me));
                }

                for (SubordinateEvents subordinateEvents : userEvents.getSubordinatesEvents()) {
                    driversNames.add(subordinateEvents.getFullName());
                }

                DriversArrayAdapter arrayAdapter = new DriversArrayAdapter(getContext(), driversNames);
                driversSpinner.setAdapter(arrayAdapter);
                // An earlier single-driver load may have disabled it.
                driversSpinner.setEnabled(true);

                // The initial rows match spinner position 0, the "all" label.
                ArrayList<Object> eventList = getEventList(getString(R.string.alerts_all));
                alertsAdapter = new AlertsArrayAdapter(getContext(), eventList);
                alertsList.setAdapter(alertsAdapter);
            } else  {
                Driver driver = BradeTraApplication.getInstance().getDriver();
                if (driver != null) {
                    driversNames.add(driver.getFirstName() + " " + driver.getLastName());
                } else {
                    driversNames.add(getString(R.string.scorecard_me));
                }

                DriversArrayAdapter arrayAdapter = new DriversArrayAdapter(getContext(), driversNames);
                driversSpinner.setAdapter(arrayAdapter);
                driversSpinner.setEnabled(false);

                if (userEvents.eventsSize() > 0) {
                    ArrayList<Object> eventList = getEventList(driversNames.get(0));
                    alertsAdapter = new AlertsArrayAdapter(getContext(), eventList);
                    alertsList.setAdapter(alertsAdapter);
                } else {
                    alertsList.setVisibility(View.GONE);
                    messageText.setText(R.string.alerts_no_events_for_this_period);
                }
            }
        } else  {
            alertsList.setVisibility(View.GONE);
            messageText.setText(R.string.alerts_error_trying_to_get_events);
        }
    }

    /**
     * Turns a spinner label into adapter rows, each group of events sorted newest first by the
     * comparator.
     */
    private ArrayList getEventList(String selectedName) {
        ArrayList<Object> eventList = new ArrayList<>();
        // For "all", the user's events object comes first, followed by its events, then each
        // subordinate's events object followed by its events, so the adapter receives group
        // objects mixed with AlertEvents.
        if (selectedName.equals(getString(R.string.alerts_all))) {
            eventList.add(localUserEvents);
            List<AlertEvent> userAlertEvents = localUserEvents.getEvents();
            Collections.sort(userAlertEvents, comparator);
            eventList.addAll(userAlertEvents);
            for (SubordinateEvents subordinateEvents : localUserEvents.getSubordinatesEvents()) {
                eventList.add(subordinateEvents);
                List<AlertEvent> subordinateAlertEvents = subordinateEvents.getEvents();
                Collections.sort(subordinateAlertEvents, comparator);
                eventList.addAll(subordinateAlertEvents);
            }
        } else if (selectedName.equals(localUserEvents.getFullName()) || selectedName.equals(getString(R.string.scorecard_me))) {
            List<AlertEvent> userAlertEvents = localUserEvents.getEvents();
            Collections.sort(userAlertEvents, comparator);
            eventList.addAll(userAlertEvents);
        } else {
            // The first subordinate whose full name equals the label supplies its events;
            // duplicates after it are skipped, and an unknown label returns an empty list.
            for (SubordinateEvents subordinateEvents : localUserEvents.getSubordinatesEvents()) {
                if (selectedName.equals(subordinateEvents.getFullName())) {
                    List<AlertEvent> subordinateAlertEvents = subordinateEvents.getEvents();
                    Collections.sort(subordinateAlertEvents, comparator);
                    eventList.addAll(subordinateAlertEvents);
                    break;
                }
            }
        }

        return eventList;
    }
}
