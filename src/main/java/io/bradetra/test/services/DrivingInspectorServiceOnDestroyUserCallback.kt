/*
 * Clears the copilot flag on the given user and writes it back with a CreateOrUpdate DatabaseTask;
 * a null user leaves the database untouched.
 */
package io.bradetra.test.services

import io.bradetra.test.database.AppDatabase
import io.bradetra.test.database.entities.User
import io.bradetra.test.database.tasks.DaoActionType
import io.bradetra.test.database.tasks.DatabaseDaoType
import io.bradetra.test.database.tasks.DatabaseTask

/**
 * User callback for service on destroy.
 */
@Suppress("RedundantLambdaArrow")
class DrivingInspectorServiceOnDestroyUserCallback(private val appDatabase: AppDatabase) : Function1<User?, Unit> {
    override fun invoke(user: User?) {
        if (user != null) {
            // Reset current user
            user.isCopilot = false
            // No completion callback is passed, so nothing runs after the write.
            val userTask = DatabaseTask(DatabaseDaoType.User, DaoActionType.CreateOrUpdate, null)
            userTask.execute(appDatabase, user)
        }
    }
}
