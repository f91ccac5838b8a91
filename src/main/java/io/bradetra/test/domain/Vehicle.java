/*
 * Describes a vehicle for display. Id, make, model and plate come from a JSON object, while the
 * speed unit, beacon, VIN and report are passed in. A second constructor uses placeholder values
 * instead of parsing. A null beacon or VIN reads back as the fixed "No data" text. toString joins
 * make, model and, when known, plate.
 */
package io.bradetra.test.domain;

import android.util.Log;

import org.json.JSONObject;

public class Vehicle {
	private static final String TAG = "BradeTraVehicleObject";
	private static final String NO_DATA = "No data";
    private static final String DUMMY_DATA = "Dummy";
	
	private String vehicleId;
	private String make;
	private String model;
	private String plate;
    private String beaconAssigned;
	private String vinNumber;
    private String report;
	private SpeedUnitType speedUnitType;

	/**
	 * Passed-in values are stored before parsing, so they survive a JSON error; fields after the
	 * key that failed stay null.
	 */
	public Vehicle(String jsonString, SpeedUnitType speedUnitType, String beaconAssigned, String vinNumber, String report) {
		try {
            this.speedUnitType = speedUnitType;
            this.beaconAssigned = beaconAssigned;
            this.vinNumber = vinNumber;
            this.report = report;

            JSONObject vehicleJO = new JSONObject(jsonString);
			this.vehicleId = vehicleJO.getString("id");
			this.make = vehicleJO.getString("make");
			this.model = vehicleJO.getString("model");
			this.plate = vehicleJO.getString("plate");
            // Required in the JSON, but the beacon passed in is the one kept
            vehicleJO.getString("beaconAssigned");
		} catch(Exception ex) {
			Log.e(TAG, "Exception parsing Vehicle object: " + ex.getLocalizedMessage());
			ex.printStackTrace();
		}
	}

    /**
     * No JSON is parsed here. Id, make and model get the placeholder text and plate stays null, so
     * toString gives "Dummy Dummy".
     */
    public Vehicle(SpeedUnitType speedUnitType, String beaconAssigned, String vinNumber, String report) {
        this.vehicleId = DUMMY_DATA;
        this.make = DUMMY_DATA;
        this.model = DUMMY_DATA;
        this.speedUnitType = speedUnitType;
        this.beaconAssigned = beaconAssigned;
        this.vinNumber = vinNumber;
        this.report = report;
    }

	public String getVehicleId() {
		return vehicleId;
	}

	public String getMake() {
		return make;
	}

	public String getModel() {
		return model;
	}

	public String getPlate() {
		return plate;
	}

    public String getBeaconAssigned() {
        return beaconAssigned == null ? NO_DATA : beaconAssigned;
    }

	public String getVinNumber() {
		return vinNumber == null ? NO_DATA : vinNumber;
	}

    public String getReport() {
        return report;
    }

    public SpeedUnitType getSpeedUnitType() {
        return speedUnitType;
    }

    @Override
    public String toString() {
        String toStringValue;

        // A plate equal to the text "null" is treated like a missing one. Make "A", model "B" and
        // plate "null" give "A B", while plate "X1" gives "A B - X1".
        if(plate == null || plate.equals("null")) {
            toStringValue = make + " " + model;
        } else {
            toStringValue = make + " " + model + " - " + plate;
        }

        return toStringValue;
    }
}
