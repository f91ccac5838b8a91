/*
 * Room entity for the Packages table, marking each package name as Ignored or Valid.
 */
package io.bradetra.test.database.entities

import android.arch.persistence.room.Entity
import android.arch.persistence.room.PrimaryKey

@Entity(tableName = "Packages")
class Package {
    /**
     * The name is the key, so each name has exactly one type.
     */
    @PrimaryKey(autoGenerate = false)
    var name: String

    var packageType: PackageType

    constructor(name: String, packageType: PackageType) {
        this.name = name
        this.packageType = packageType
    }
}
