/*
 * Keeps an in-memory list of vehicles identified by beacon address plus VIN. `getVehicle` scans
 * the list in order and returns the first match or null. `addVehicle` replaces any stored vehicle
 * with the same pair.
 */
package io.bradetra.test.domain;

import java.util.ArrayList;
import java.util.List;

public class Fleet {

    private List<Vehicle> vehicles;

    public Fleet() {
        vehicles = new ArrayList<>();
    }

    public Vehicle getVehicle(String beaconAddress, String vinValue) {

        for (Vehicle vehicle : vehicles) {
            // `equals` is called on the stored vehicle's values, so stored vehicles are expected
            // to have a non-null beacon and VIN.
            if (vehicle.getBeaconAssigned().equals(beaconAddress) &&
                    vehicle.getVinNumber().equals(vinValue)) {

                return vehicle;
            }
        }

        return null;
    }

    public void addVehicle(Vehicle vehicle) {

        // A vehicle with a null id is ignored: nothing is removed and nothing is added.
        if (vehicle.getVehicleId() != null) {
            Vehicle vehicleToDelete = getVehicle(vehicle.getBeaconAssigned(),
                    vehicle.getVinNumber());

            if (vehicleToDelete != null) {
                vehicles.remove(vehicleToDelete);
            }

            vehicles.add(vehicle);
        }
    }
}
