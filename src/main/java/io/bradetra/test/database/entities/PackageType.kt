/*
 * The two classifications that a Package row can carry.
 */
package io.bradetra.test.database.entities

enum class PackageType {
    Ignored, Valid;
}
