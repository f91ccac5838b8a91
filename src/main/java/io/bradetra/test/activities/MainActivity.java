package io.bradetra.test.activities;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentTransaction;
import android.view.Menu;
import android.view.MenuItem;

import java.text.DateFormatSymbols;

import io.bradetra.test.R;
import io.bradetra.test.application.BradeTraApplication;
import io.bradetra.test.domain.Periods;
import io.bradetra.test.fragments.AlertsFragment;
import io.bradetra.test.fragments.BaseFragment;
import io.bradetra.test.fragments.LeaderboardFragment;
import io.bradetra.test.fragments.ObdFragment;
import io.bradetra.test.fragments.ProfileFragment;
import io.bradetra.test.fragments.ScorecardFragment;
import io.bradetra.test.fragments.ScoringRulesFragment;
import io.bradetra.test.fragments.TrainingFragment;

/**
 * Hosts every screen in one container. The app bar holds the menu of screens, the previous/next
 * month control while showNavigation is set and the scoring rules action while showAction is set.
 */
public class MainActivity extends FragmentActivity implements BaseFragment.OnFragmentInteractionListener {
    private int currentNavId = R.id.nav_scorecard;
    private boolean showNavigation;
    private boolean showAction;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_main);

        pushFragment(false, ScorecardFragment.newInstance());
    }

    @Override
    public void pushFragment(boolean addToBackStack, Fragment fragment) {
        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction().replace(R.id.main_container, fragment);
        if (addToBackStack) {
            transaction.addToBackStack(null);
        }
        transaction.commit();
    }

    @Override
    public void showAppBarButtons(boolean showNavigation, boolean showAction) {
        this.showNavigation = showNavigation;
        this.showAction = showAction;
        invalidateOptionsMenu();
    }

    public void setCurrentNavId(int currentNavId) {
        this.currentNavId = currentNavId;
        invalidateOptionsMenu();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.activity_main, menu);
        return true;
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        menu.setGroupVisible(R.id.main_period, showNavigation);
        if (showNavigation) {
            Periods periods = BradeTraApplication.getInstance().getPeriods();
            menu.findItem(R.id.main_previous_period).setEnabled(neighbourPeriod(periods, -1) != null);
            menu.findItem(R.id.main_current_period).setTitle(
                    new DateFormatSymbols().getShortMonths()[periods.getCurrentMonth() - 1] + " " + periods.getCurrentYear());
            menu.findItem(R.id.main_next_period).setEnabled(neighbourPeriod(periods, 1) != null);
        }
        menu.findItem(R.id.main_scoring_rules_action).setVisible(showAction);
        MenuItem current = menu.findItem(currentNavId);
        if (current != null) {
            current.setChecked(true);
        }
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        Periods periods = BradeTraApplication.getInstance().getPeriods();
        switch (item.getItemId()) {
            case R.id.main_previous_period:
                changePeriod(neighbourPeriod(periods, -1));
                return true;
            case R.id.main_next_period:
                changePeriod(neighbourPeriod(periods, 1));
                return true;
            case R.id.main_scoring_rules_action:
            case R.id.nav_scoring_rules:
                pushFragment(true, ScoringRulesFragment.newInstance());
                return true;
            case R.id.nav_scorecard:
                pushFragment(false, ScorecardFragment.newInstance());
                return true;
            case R.id.nav_leaderboard:
                pushFragment(false, LeaderboardFragment.newInstance());
                return true;
            case R.id.nav_alerts:
                pushFragment(false, AlertsFragment.newInstance());
                return true;
            case R.id.nav_training:
                pushFragment(false, TrainingFragment.newInstance());
                return true;
            case R.id.nav_profile:
                pushFragment(false, ProfileFragment.newInstance());
                return true;
            case R.id.nav_obd:
                pushFragment(true, ObdFragment.newInstance());
                return true;
            case R.id.nav_log_out:
                BradeTraApplication.getInstance().closeSession();
                startActivity(new Intent(this, SplashActivity.class));
                finish();
                return true;
        }
        return super.onOptionsItemSelected(item);
    }

    private void changePeriod(int[] period) {
        if (period != null) {
            BradeTraApplication.getInstance().setPeriod(period[0], period[1], currentNavId);
            invalidateOptionsMenu();
        }
    }

    /**
     * The nearest month with data before (direction -1) or after (direction 1) the selected one,
     * as {year, month}, or null when there is none.
     */
    private static int[] neighbourPeriod(Periods periods, int direction) {
        int current = periods.getCurrentYear() * 12 + periods.getCurrentMonth();
        int[] result = null;
        int resultDistance = Integer.MAX_VALUE;
        for (Integer year : periods.getYears()) {
            for (Integer month : periods.getMonths(year)) {
                int distance = (year * 12 + month - current) * direction;
                if (distance > 0 && distance < resultDistance) {
                    result = new int[]{year, month};
                    resultDistance = distance;
                }
            }
        }
        return result;
    }
}
