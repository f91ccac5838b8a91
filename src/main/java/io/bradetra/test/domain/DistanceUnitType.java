package io.bradetra.test.domain;

/**
 * Enumeration containing the possible units of measure for distance.
 */
public enum DistanceUnitType {

    /**
     * Ratios are units per meter, so multiply a meter value by them: 1000 m × 0.0006213712 ≈ 0.621
     * mi, 1000 m × 0.001 = 1 km.
     */
    METERS(1, "m"), KILOMETERS(0.001f, "km"), YARDS(1.0936133f, "yd"), MILES(0.0006213712f, "mi");

    // Ratio for converting meters to various units.
    private float conversionRatio;

    // Unit to be displayed.
    private String unit;

    DistanceUnitType(float conversionRatio, String unit) {
        this.conversionRatio = conversionRatio;
        this.unit = unit;
    }

    public float getConversionRatio() {
        return this.conversionRatio;
    }

    public String getUnit() {
        return this.unit;
    }
}
