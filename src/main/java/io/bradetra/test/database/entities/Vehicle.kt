/*
 * Room entity for Vehicles, keyed by beaconAddress and vinValue together, so either may repeat on
 * its own.
 */
package io.bradetra.test.database.entities

import android.arch.persistence.room.Entity

@Entity(primaryKeys = ["beaconAddress", "vinValue"], tableName = "Vehicles")
class Vehicle(var beaconAddress: String, var vinValue: String, var description: String)
