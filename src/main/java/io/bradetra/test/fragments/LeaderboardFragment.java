/*
 * Shows the leaderboard for the current period. It loads the board from the REST API when there is
 * a login and an internet connection, and otherwise from an encrypted copy in shared preferences.
 * onResume registers a broadcast receiver and calls refreshData, and onPause unregisters it, so an
 * UPDATE_LEADERBOARD_INFORMATION_ACTION broadcast reloads the list only while the fragment is
 * resumed. refreshData chooses the source, and getLeaderboard reads the cached copy.
 * prepareLeaderboardList fills the list or shows a message, and requestLeaderboardInformation
 * shows a dialog whose OK button runs refreshData again.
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
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import io.bradetra.test.R;
import io.bradetra.test.application.BradeTraApplication;
import io.bradetra.test.domain.Leaderboard;
import io.bradetra.test.domain.LeaderboardRequest;
import io.bradetra.test.domain.Login;
import io.bradetra.test.domain.Periods;
import io.bradetra.test.domain.ServiceResponse;
import io.bradetra.test.services.RestApiCallback;
import io.bradetra.test.utils.LeaderboardArrayAdapter;
import io.bradetra.test.utils.SharedPreferenceUtils;

import java.util.ArrayList;

public class LeaderboardFragment extends BaseFragment {

    /**
     * Intent action that, when broadcast while this fragment is resumed, makes it reload the
     * leaderboard.
     */
    public static final String UPDATE_LEADERBOARD_INFORMATION_ACTION = "SAFE_DRIVER_UPDATE_LEADERBOARD_INFORMATION_ACTION";

    private ListView leaderboardList;
    private TextView messageText;
    private RelativeLayout loadingMask;

    /**
     * Every matching broadcast repeats the whole refreshData path, including the network request
     * when one is possible.
     */
    private BroadcastReceiver broadcastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            refreshData();
        }
    };

    public static LeaderboardFragment newInstance() {
        return new LeaderboardFragment();
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        View view = inflater.inflate(R.layout.fragment_leaderboard, container, false);
        return view;
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // refreshData and prepareLeaderboardList use these views, and onResume, which starts the
        // first refresh, runs after this method.
        this.leaderboardList = view.findViewById(R.id.leaderboard_list);
        this.messageText = view.findViewById(R.id.leaderboard_message_text);
        this.loadingMask = view.findViewById(R.id.loading_mask);
    }

    @Override
    public void onResume() {
        super.onResume();

        setTitle(R.string.section_leaderboard);
        setCurrentNavId(R.id.nav_leaderboard);
        showAppBarButtons(true, false);

        // Paired with unregisterReceiver in onPause, so the receiver is live only between these
        // two callbacks.
        getActivity().registerReceiver(broadcastReceiver, new IntentFilter(UPDATE_LEADERBOARD_INFORMATION_ACTION));

        refreshData();
    }

    @Override
    public void onPause() {
        getActivity().unregisterReceiver(broadcastReceiver);

        super.onPause();
    }

    private void refreshData() {
        // Does nothing when the fragment is not attached, because the dialog and the views below
        // need an activity context.
        if (getActivity() != null) {
            Login login = BradeTraApplication.getInstance().getLogin();

            // The network path needs both a login, for the user id, and a connection; otherwise
            // the cached copy is used directly.
            if ((login != null) && (BradeTraApplication.getInstance().getRestApiManager().hasInternetConnection())) {
                loadingMask.setVisibility(View.VISIBLE);

                // Declared final so the callback can still check isLastPeriod() when the response
                // arrives.
                final Periods periods = BradeTraApplication.getInstance().getPeriods();
                LeaderboardRequest leaderboardRequest = new LeaderboardRequest(login.getUserId(), periods.getCurrentPeriod());

                BradeTraApplication.getInstance().getRestApiManager().requestLeaderboard(leaderboardRequest, new RestApiCallback() {
                    @Override
                    public void onResponse(ServiceResponse serviceResponse) {
                        // The response can arrive after the fragment has been detached; it is then
                        // dropped without touching the views.
                        if (getActivity() != null) {
                            loadingMask.setVisibility(View.GONE);

                            Leaderboard leaderboard = null;

                            // Any status other than "success" leaves leaderboard null, so the
                            // cached copy below is tried instead.
                            if (serviceResponse.getStatus().equals("success")) {
                                leaderboard = new Leaderboard(serviceResponse.getData());

                                // Only a leaderboard fetched while isLastPeriod() is true is
                                // cached. It is turned into JSON, encrypted and written
                                // asynchronously with apply(), replacing any earlier copy.
                                if (periods.isLastPeriod()) {
                                    String encryptedValue = SharedPreferenceUtils.encryptValue(SharedPreferenceUtils.parseObjectToJson(leaderboard));
                                    BradeTraApplication.getInstance().getSharedPreferences().edit().putString(SharedPreferenceUtils.ENCRYPTED_LEADERBOARD_KEY, encryptedValue).apply();
                                }
                            }

                            if (leaderboard == null) {
                                leaderboard = getLeaderboard();
                            }

                            if (leaderboard != null) {
                                prepareLeaderboardList(leaderboard);
                            } else {
                                // With neither fresh nor cached data, the dialog lets the user
                                // retry, and each failed retry shows a new dialog.
                                requestLeaderboardInformation();
                            }
                        }
                    }
                });
            } else {
                Leaderboard leaderboard = getLeaderboard();

                if (leaderboard != null) {
                    prepareLeaderboardList(leaderboard);
                } else {
                    requestLeaderboardInformation();
                }
            }
        }
    }

    /**
     * Returns null when nothing is stored under the key; otherwise the stored string is decrypted
     * and parsed back into a Leaderboard, whatever period it was saved for.
     */
    public Leaderboard getLeaderboard() {
        String encryptedValue = BradeTraApplication.getInstance().getSharedPreferences().getString(SharedPreferenceUtils.ENCRYPTED_LEADERBOARD_KEY, null);
        Leaderboard leaderboard = encryptedValue != null
                ? SharedPreferenceUtils.parseJsonToObject(SharedPreferenceUtils.decryptValue(encryptedValue), Leaderboard.class)
                : null;

        return leaderboard;
    }

    private void requestLeaderboardInformation() {
        // OK runs refreshData before dismissing, so pressing it is the retry path; the dialog has
        // no other button.
        AlertDialog alertDialog = new AlertDialog.Builder(getContext())
            .setMessage(R.string.leaderboard_error_requesting_information_message)
            .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    refreshData();
                    dialog.dismiss();
                }
            })
            .create();

        alertDialog.show();
    }

    private void prepareLeaderboardList(Leaderboard leaderboard) {
        // Resets visibility and the message first, so an earlier empty or error state does not
        // linger once leaders arrive.
        this.leaderboardList.setVisibility(View.VISIBLE);
        this.messageText.setText("");
        if (leaderboard != null) {
            // With at least one leader, a new adapter replaces any earlier one; with zero leaders
            // the list is hidden and the no-leaders message is shown.
            if (leaderboard.getLeadersSize() > 0) {
                LeaderboardArrayAdapter leaderboardArrayAdapter = new LeaderboardArrayAdapter(getContext(), (ArrayList) leaderboard.getLeaders());
                this.leaderboardList.setAdapter(leaderboardArrayAdapter);
            } else {
                this.leaderboardList.setVisibility(View.GONE);
                this.messageText.setText(R.string.leaderboard_no_leaders_for_period);
            }
        } else {
            this.leaderboardList.setVisibility(View.GONE);
            this.messageText.setText(R.string.leaderboard_error_getting_leaders_for_period);
        }
    }
}
