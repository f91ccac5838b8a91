/*
 * Room entity for rows of the AudioQueue table, keyed by an integer id the caller supplies.
 */
package io.bradetra.test.database.entities

import android.arch.persistence.room.Entity
import android.arch.persistence.room.PrimaryKey

import java.util.Date

@Entity(tableName = "AudioQueue")
class AudioResource(audioResourceId: Int) {
    @PrimaryKey(autoGenerate = false)
    var audioResourceId: Int = 0

    /**
     * Set to the time of construction.
     */
    var creationDate = Date()

    init {
        this.audioResourceId = audioResourceId
    }
}
