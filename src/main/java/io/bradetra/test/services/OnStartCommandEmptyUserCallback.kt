package io.bradetra.test.services

import io.bradetra.test.application.BradeTraApplication
import io.bradetra.test.database.AppDatabase
import io.bradetra.test.database.entities.User
import io.bradetra.test.database.tasks.DaoActionType
import io.bradetra.test.database.tasks.DatabaseDaoType
import io.bradetra.test.database.tasks.DatabaseTask
import io.bradetra.test.utils.SharedPreferenceUtils

/**
 * OnStartCommandEmptyUserCallback
 *
 * Callback del servicio [DrivingInspectorService], si no encuentra un usuario creado en base de datos.
 *
 * @param userId: Id del usuario.
 * @param appDatabase: Instancia de base de datos.
 *
 */
internal class OnStartCommandEmptyUserCallback(
    private val userId: String,
    private val appDatabase: AppDatabase) : (Any?) -> Unit {
    /**
     * The argument is ignored. The user is built only from userId and the copilot flag stored in
     * shared preferences, which defaults to false when the key is absent.
     */
    override fun invoke(p1: Any?) {
        /**
         * Si no existe un usuario, se lo crea usando el userId.
         */
        val copilot = BradeTraApplication.getInstance().sharedPreferences.getBoolean(SharedPreferenceUtils.ENCRYPTED_COPILOT_KEY, false)
        val user = User(userId, copilot)
        // No callback is passed, so nothing here waits for the write to finish.
        DatabaseTask(DatabaseDaoType.User, DaoActionType.CreateOrUpdate, null).execute(appDatabase, user)
    }
}
