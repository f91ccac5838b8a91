/*
 * Room entity for a user keyed by userId; the good-driving start date defaults to Long.MIN_VALUE
 * milliseconds.
 */
package io.bradetra.test.database.entities

import android.arch.persistence.room.Entity
import android.arch.persistence.room.PrimaryKey

import java.util.Date

@Entity
class User(@PrimaryKey(autoGenerate = false) var userId: String, var isCopilot: Boolean) {

    var goodDrivingStartDate = Date(Long.MIN_VALUE)
    var goodDrivingDistance = 0f
}
