/*
 * Tracks which months have data in each year and which year and month are selected. The default
 * constructor holds only today's month, while the JSON constructor also adds months from an array
 * of MMyyyy strings. Callers move the selection with setCurrentPeriod or setLastPeriod and read it
 * back as MMyyyy through getCurrentPeriod.
 */
package io.bradetra.test.domain;

import android.util.Log;
import android.util.SparseArray;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;

public class Periods {

    private static final String TAG = "BradeTraPeriodsObject";

    /**
     * Keyed by year; SparseArray keeps keys ascending, so getYears lists years oldest first. Every
     * stored month list holds at least one month.
     */
    private SparseArray<List<Integer>> periods;
    private int currentYear;
    private int currentMonth;
    private int minYear;
    private int maxYear;

    public Periods() {
        setupDefaultPeriod();
    }

    /**
     * A bad entry such as "3-2023" throws and stops the loop, keeping the entries read before it.
     * A repeated entry is added again, so a month can appear twice.
     */
    public Periods(String jsonArray) {
        setupDefaultPeriod();
        try {
            JSONArray jPeriods = new JSONArray(jsonArray);
            for (int i = 0; i < jPeriods.length(); i++) {
                // Each period is formatted as MMyyyy
                String period = jPeriods.getString(i);
                int month = Integer.parseInt(period.substring(0, 2));
                int year = Integer.parseInt(period.substring(2));
                List<Integer> months;
                if (periods.indexOfKey(year) >= 0) {
                    months = periods.get(year);
                } else {
                    months = new ArrayList<>();
                }
                // Today's month is already present from setupDefaultPeriod; with today in March
                // 2023, "032023" adds nothing.
                if (year != currentYear || month != currentMonth) {
                    months.add(month);
                }
                periods.put(year, months);

                if (year < minYear) {
                    minYear = year;
                }
                if (year > maxYear) {
                    maxYear = year;
                }
            }
        } catch (Exception e) {
            Log.e(TAG, "Exception parsing Period object: " + e.getLocalizedMessage());
            e.printStackTrace();
        }
    }

    /**
     * Also resets minYear and maxYear to today's year, so their range always includes it.
     */
    private void setupDefaultPeriod() {
        Calendar c = Calendar.getInstance();
        minYear = maxYear = currentYear = c.get(Calendar.YEAR);
        currentMonth = c.get(Calendar.MONTH) + 1;
        List<Integer> months = new ArrayList<>();
        months.add(currentMonth);
        periods = new SparseArray<>();
        periods.put(currentYear, months);
    }

    /**
     * An unknown year leaves the selection unchanged; a known year with an unknown month selects
     * that year's latest month.
     */
    public void setCurrentPeriod(Integer year, Integer month) {
        if (periods.indexOfKey(year) >= 0) {
            currentYear = year;
            if (periods.get(year).contains(month)) {
                currentMonth = month;
            } else {
                currentMonth = getMaxMonth(year);
            }
        }
    }

    public List<Integer> getYears() {
        List<Integer> result = new ArrayList<>();
        for (int index = 0; index < periods.size(); index++) {
            result.add(periods.keyAt(index));
        }
        return result;
    }

    /**
     * Returns null for a year with no entry; getMinMonth and getMaxMonth iterate this list, so
     * they need a known year.
     */
    public List<Integer> getMonths(Integer year) {
        return periods.get(year);
    }

    public int getCurrentYear() {
        return currentYear;
    }

    public int getMinYear() {
        return minYear;
    }

    public int getMaxYear() {
        return maxYear;
    }

    public int getCurrentMonth() {
        return currentMonth;
    }

    public int getMinMonth(int year) {
        int result = Integer.MAX_VALUE;
        for (Integer m :
                periods.get(year)) {
            if (m < result) {
                result = m;
            }
        }
        return result;
    }

    public int getMaxMonth(int year) {
        int result = 0;
        for (Integer m :
                periods.get(year)) {
            if (m > result) {
                result = m;
            }
        }
        return result;
    }

    /**
     * Year 2023 and month 3 give "032023", the same format the JSON constructor reads.
     */
    public String getCurrentPeriod() {
        Calendar c = Calendar.getInstance();
        // The first day exists in every month, so today's 31st cannot roll a shorter month over.
        c.set(Calendar.DAY_OF_MONTH, 1);
        c.set(Calendar.MONTH, currentMonth - 1);
        c.set(Calendar.YEAR, currentYear);
        SimpleDateFormat dateFormat = new SimpleDateFormat("MMyyyy", Locale.US);
        return dateFormat.format(c.getTime());
    }

    public boolean isLastPeriod() {
        return (maxYear == currentYear && getMaxMonth(currentYear) == currentMonth);
    }

    /**
     * For months 5 and 11 in 2022 and month 2 in 2023, this selects February 2023.
     */
    public void setLastPeriod() {
        if (!isLastPeriod()) {
            currentYear = maxYear;
            currentMonth = getMaxMonth(maxYear);
        }
    }
}
