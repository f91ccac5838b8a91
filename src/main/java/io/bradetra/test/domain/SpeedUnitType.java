/*
 * Lists the speed units on offer. Each has a display label and a ratio that a speed value is
 * multiplied by to express it in that unit.
 */
package io.bradetra.test.domain;

public enum SpeedUnitType {
    /**
     * With the ratio 3.6, a value of 10 becomes 36 km/h; the same value times 2.2369363 gives
     * about 22.37 mph.
     */
    MILES_PER_HOUR(2.2369363f, "mph"),
    KILOMETERS_PER_HOUR(3.6f, "km/h");

    private float conversionRatio;
    private String unit;

    private SpeedUnitType(float conversionRatio, String unit) {
        this.conversionRatio = conversionRatio;
        this.unit = unit;
    }

    public float getConversionRatio() {
        return conversionRatio;
    }

    public String getUnit() {
        return unit;
    }
}
