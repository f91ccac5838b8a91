/*
 * Shows the scoring rules screen: on each resume it refreshes the rules from the REST API when a
 * user is logged in and a connection exists, then always renders from the encrypted copy kept in
 * shared preferences. The network callback stores a fresh copy under ENCRYPTED_SCORING_RULES_KEY
 * before calling prepareScoringRules, so a failed request, no login or no connection all fall back
 * to whatever was stored before. The view fields are bound in onViewCreated and read in onResume
 * and the callback, so they rely on the lifecycle running those first.
 */
package io.bradetra.test.fragments;

import android.content.SharedPreferences;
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
import io.bradetra.test.domain.GoodDrivingRule;
import io.bradetra.test.domain.Login;
import io.bradetra.test.domain.ScoringRules;
import io.bradetra.test.domain.ScoringRulesRequest;
import io.bradetra.test.domain.ServiceResponse;
import io.bradetra.test.services.RestApiCallback;
import io.bradetra.test.utils.ScoringRulesArrayAdapter;
import io.bradetra.test.utils.SharedPreferenceUtils;

import java.util.ArrayList;
import java.util.List;

public class ScoringRulesFragment extends BaseFragment
{
    private ListView scoringRulesList;
    private TextView messageText;
    private RelativeLayout loadingMask;

    public static ScoringRulesFragment newInstance()
    {
        ScoringRulesFragment fragment = new ScoringRulesFragment();
        return fragment;
    }

    public ScoringRulesFragment()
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
        return inflater.inflate(R.layout.fragment_scoring_rules, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState)
    {
        super.onViewCreated(view, savedInstanceState);

        scoringRulesList = view.findViewById(R.id.scoring_rules_list);
        messageText = view.findViewById(R.id.scoring_rules_message_text);
        loadingMask = view.findViewById(R.id.loading_mask);
    }

    @Override
    public void onResume()
    {
        super.onResume();

        setTitle(R.string.section_scoring_rules);
        setCurrentNavId(R.id.nav_scoring_rules);
        showAppBarButtons(false, false);

        Login login = BradeTraApplication.getInstance().getLogin();

        if((login != null) && (BradeTraApplication.getInstance().getRestApiManager().hasInternetConnection()))
        {
            // The mask stays up until the callback hides it; the callback hides it for any
            // response it receives, before checking the status.
            loadingMask.setVisibility(View.VISIBLE);

            ScoringRulesRequest request = new ScoringRulesRequest(login.getUserId());
            BradeTraApplication.getInstance().getRestApiManager().requestScoringRules(request, new RestApiCallback()
            {
                @Override
                public void onResponse(ServiceResponse response)
                {
                    loadingMask.setVisibility(View.GONE);

                    // Only a "success" status overwrites the stored rules; any other status leaves
                    // the previous copy in place for prepareScoringRules to show.
                    if(response.getStatus().equals("success"))
                    {
                        ScoringRules scoringRules = new ScoringRules(response.getData());
                        String encodedSharedPreferenceObject = SharedPreferenceUtils.parseObjectToJson(scoringRules);
                        String encryptedSharedPreferenceObject = SharedPreferenceUtils.encryptValue(encodedSharedPreferenceObject);
                        // apply() updates the in-memory preferences at once and writes to disk
                        // later, so the read in prepareScoringRules right after already sees the
                        // new value.
                        BradeTraApplication.getInstance().getSharedPreferences().edit().putString(SharedPreferenceUtils.ENCRYPTED_SCORING_RULES_KEY, encryptedSharedPreferenceObject).apply();
                    }

                    prepareScoringRules();
                }
            });
        }
        else
        {
            prepareScoringRules();
        }
    }

    /**
     * Rebuilds the list from storage alone: decrypt, parse JSON back into ScoringRules, and show
     * the error message instead of the list when nothing is stored or the stored rules are empty.
     */
    private void prepareScoringRules()
    {
        SharedPreferences sharedPreferences = BradeTraApplication.getInstance().getSharedPreferences();
        String encryptedValue = sharedPreferences.getString(SharedPreferenceUtils.ENCRYPTED_SCORING_RULES_KEY, null);
        // Resets the list to visible and clears the message first, because an earlier call may
        // have hidden the list and set the error text.
        scoringRulesList.setVisibility(View.VISIBLE);
        messageText.setText("");

        if(encryptedValue != null)
        {
            String decryptedObjectString = SharedPreferenceUtils.decryptValue(encryptedValue);
            ScoringRules scoringRules = SharedPreferenceUtils.parseJsonToObject(decryptedObjectString, ScoringRules.class);

            if(scoringRules.getScoringRulesSize() > 0)
            {
                // A raw list is used because it mixes a GoodDrivingRule with the fetched rules
                // before being handed to the adapter as an ArrayList.
                List rules = new ArrayList<>();

                Login login = BradeTraApplication.getInstance().getLogin();

                // With a login the good-driving row comes first, built from the user's reward
                // points; for example three stored rules give four rows, and without a login
                // three.
                if (login != null)
                {
                    GoodDrivingRule goodDrivingRule = new GoodDrivingRule(login.getRewardPoints());
                    rules.add(goodDrivingRule);
                }

                rules.addAll(scoringRules.getScoringRules());
                ScoringRulesArrayAdapter scoringRulesAdapter = new ScoringRulesArrayAdapter(getContext(), (ArrayList) rules);
                scoringRulesList.setAdapter(scoringRulesAdapter);
            }
            else
            {
                scoringRulesList.setVisibility(View.GONE);
                messageText.setText(R.string.scoring_rules_error_message);
            }
        }
        else
        {
            scoringRulesList.setVisibility(View.GONE);
            messageText.setText(R.string.scoring_rules_error_message);
        }
    }
}
