package io.bradetra.test.activities;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentTransaction;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.FrameLayout;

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
    private static final int MENU_PREVIOUS_PERIOD = Menu.FIRST;
    private static final int MENU_CURRENT_PERIOD = Menu.FIRST + 1;
    private static final int MENU_NEXT_PERIOD = Menu.FIRST + 2;
    private static final int MENU_SCORING_RULES_ACTION = Menu.FIRST + 3;
    private static final int MENU_OBD = Menu.FIRST + 4;
    private static final int MENU_LOG_OUT = Menu.FIRST + 5;

    private int containerId;
    private int currentNavId = R.id.nav_scorecard;
    private boolean showNavigation;
    private boolean showAction;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        FrameLayout container = new FrameLayout(this);
        containerId = View.generateViewId();
        container.setId(containerId);
        setContentView(container);

        pushFragment(false, ScorecardFragment.newInstance());
    }

    @Override
    public void pushFragment(boolean addToBackStack, Fragment fragment) {
        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction().replace(containerId, fragment);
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
        if (showNavigation) {
            Periods periods = BradeTraApplication.getInstance().getPeriods();
            menu.add(Menu.NONE, MENU_PREVIOUS_PERIOD, Menu.NONE, "<")
                    .setEnabled(neighbourPeriod(periods, -1) != null)
                    .setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
            menu.add(Menu.NONE, MENU_CURRENT_PERIOD, Menu.NONE,
                    new DateFormatSymbols().getShortMonths()[periods.getCurrentMonth() - 1] + " " + periods.getCurrentYear())
                    .setEnabled(false)
                    .setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
            menu.add(Menu.NONE, MENU_NEXT_PERIOD, Menu.NONE, ">")
                    .setEnabled(neighbourPeriod(periods, 1) != null)
                    .setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        }
        if (showAction) {
            menu.add(Menu.NONE, MENU_SCORING_RULES_ACTION, Menu.NONE, R.string.section_scoring_rules)
                    .setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
        }
        menu.add(Menu.NONE, R.id.nav_scorecard, Menu.NONE, R.string.section_scorecard);
        menu.add(Menu.NONE, R.id.nav_leaderboard, Menu.NONE, R.string.section_leaderboard);
        menu.add(Menu.NONE, R.id.nav_alerts, Menu.NONE, R.string.section_alerts);
        menu.add(Menu.NONE, R.id.nav_scoring_rules, Menu.NONE, R.string.section_scoring_rules);
        menu.add(Menu.NONE, R.id.nav_training, Menu.NONE, R.string.section_training_videos);
        menu.add(Menu.NONE, R.id.nav_profile, Menu.NONE, R.string.section_profile);
        menu.add(Menu.NONE, MENU_OBD, Menu.NONE, R.string.section_obd);
        menu.add(Menu.NONE, MENU_LOG_OUT, Menu.NONE, R.string.log_out);
        menu.setGroupCheckable(Menu.NONE, true, true);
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
            case MENU_PREVIOUS_PERIOD:
                changePeriod(neighbourPeriod(periods, -1));
                return true;
            case MENU_NEXT_PERIOD:
                changePeriod(neighbourPeriod(periods, 1));
                return true;
            case MENU_SCORING_RULES_ACTION:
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
            case MENU_OBD:
                pushFragment(true, ObdFragment.newInstance());
                return true;
            case MENU_LOG_OUT:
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
