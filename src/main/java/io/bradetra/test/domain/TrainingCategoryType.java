/*
 * Lists the training categories, each with a display name, with ALL declared first.
 */
package io.bradetra.test.domain;

import java.util.ArrayList;

public enum  TrainingCategoryType {
    ALL("All"),
    AFTER_HOURS_USE_TRAINING("After hours use"),
    AGGRESSIVE_ACCELERATION_AND_HARD_BRAKING_TRAINING("Aggressive acceleration & hard braking"),
    CORRECT_PHONE_POSITION_TRAINING("Correct phone position"),
    EXCESSIVE_SPEEDING_TRAINING("Excessive speeding"),
    HARD_TURN_TRAINING("Hard turn"),
    PHONE_USAGE_TRAINING("Phone usage");

    private String name;

    TrainingCategoryType(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    /**
     * Collects display names in declaration order, so index 0 is "All" and each index matches
     * ordinal(). Adding or reordering constants changes the array's length and order.
     */
    public static String[] names() {
        ArrayList<String> names = new ArrayList<String>();

        for(TrainingCategoryType trainingCategoryType : values()) {
           names.add(trainingCategoryType.getName());
        }

        // toArray fills this pre-sized array and returns it, giving a String[] rather than an
        // Object[].
        String namesArray[] = new String[names.size()];
        namesArray = names.toArray(namesArray);

        return namesArray;
    }
}
