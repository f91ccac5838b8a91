/*
 * Runs one DAO call off the main thread and hands its result back through an optional callback.
 * The constructor fixes which DAO (DatabaseDaoType) and which operation (DaoActionType) to
 * perform, and execute() supplies the database plus that operation's arguments as positional
 * params. doInBackground opens the DAO from the AppDatabase, casts each argument to the type the
 * call expects and returns the DAO's value. onPostExecute then passes that value to the callback.
 * Because each instance is an AsyncTask, it can be executed only once, so every call needs a new
 * DatabaseTask.
 */
package io.bradetra.test.database.tasks

import android.os.AsyncTask
import io.bradetra.test.database.AppDatabase
import io.bradetra.test.database.entities.AudioResource
import io.bradetra.test.database.entities.DrivingParamType
import io.bradetra.test.database.entities.GoodDriving
import io.bradetra.test.database.entities.Infraction
import io.bradetra.test.database.entities.InspectionPoint
import io.bradetra.test.database.entities.TrackPoint
import io.bradetra.test.database.entities.User
import io.bradetra.test.database.entities.Vehicle
import io.bradetra.test.utils.ListUtility
import java.util.Date

/**
 * A null callback suits writes whose outcome is not needed, because the result is then dropped. A
 * read that legitimately returns null looks the same to the callback as an unsupported DAO and
 * action pair.
 */
class DatabaseTask(private val databaseDaoType: DatabaseDaoType,  private val daoActionType: DaoActionType, private val callback: ((result: Any?) -> Unit)?) :
    AsyncTask<Any, Void, Any?>() {
    // params[0] is the AppDatabase, the following params are the arguments of the action;
    // write actions yield Unit, unsupported combinations yield null
    override fun doInBackground(vararg params: Any?): Any? {
        // If the first param is not an AppDatabase, the ClassCastException propagates out of
        // doInBackground, so the callback is not invoked.
        val db = params[0] as AppDatabase
        // The outer when picks the DAO and the inner when picks the operation. Each handled branch
        // returns directly, and every else branch drops out to the final return null.
        when(databaseDaoType) {
            DatabaseDaoType.AudioQueue -> {
                val dao = db.audioQueueDao()
                when(daoActionType) {
                    // This read needs no argument beyond the database, so execute(db) is enough.
                    DaoActionType.GetFirst -> return dao.getFirst()
                    DaoActionType.CreateOrUpdate -> {
                        // Single-argument actions read params[1]. If it is omitted, the call
                        // throws ArrayIndexOutOfBoundsException, and a wrong type throws
                        // ClassCastException.
                        val audioResource = params[1] as AudioResource
                        dao.createOrUpdate(audioResource)
                        // Returning Unit separates a completed write from an unsupported
                        // combination, which yields null.
                        return Unit
                    }
                    DaoActionType.Delete -> {
                        val audioResource = params[1] as AudioResource
                        dao.delete(audioResource)
                        return Unit
                    }
                    else -> {}
                }
            }
            DatabaseDaoType.DrivingParam -> {
                val dao = db.drivingParamDao()
                when(daoActionType) {
                    DaoActionType.Get -> {
                        // DrivingParam rows are looked up by their DrivingParamType, for example
                        // execute(db, someType).
                        val type = params[1] as DrivingParamType
                        return dao.get(type)
                    }
                    DaoActionType.CreateOrUpdate -> {
                        // params[1] is passed through ListUtility.parseList instead of being cast,
                        // so the list's element type is settled by that helper together with the
                        // DAO's parameter type.
                        dao.createOrUpdate(ListUtility.parseList(params[1]))
                        return Unit
                    }
                    else -> {}
                }
            }
            DatabaseDaoType.GoodDriving -> {
                val dao = db.goodDrivingDao()
                when(daoActionType) {
                    DaoActionType.GetAll -> {
                        // The range comes from two positional Dates, for example execute(db, from,
                        // to), where from is params[1] and to is params[2].
                        val from = params[1] as Date
                        val to = params[2] as Date
                        return dao.getAll(from, to)
                    }
                    DaoActionType.GetFirstNotReported -> return dao.getFirstNotReported()
                    DaoActionType.CreateOrUpdate -> {
                        dao.createOrUpdate(params[1] as GoodDriving)
                        return Unit
                    }
                    DaoActionType.Delete -> {
                        // This Delete takes a LongArray of ids. AudioQueue and InspectionPoint
                        // instead delete by passing the entity itself.
                        val ids = params[1] as LongArray
                        dao.delete(ids)
                        return Unit
                    }
                    else -> {}
                }
            }
            DatabaseDaoType.Infraction -> {
                val dao = db.infractionDao()
                when(daoActionType) {
                    DaoActionType.GetAll -> {
                        val from = params[1] as Date
                        val to = params[2] as Date
                        return dao.getAll(from, to)
                    }
                    DaoActionType.GetLast -> {
                        // For infractions, GetLast is filtered by a DrivingParamType argument,
                        // while the InspectionPoint GetLast takes none.
                        val type = params[1] as DrivingParamType
                        return dao.getLast(type)
                    }
                    DaoActionType.GetFirstNotReported -> return dao.getFirstNotReported()
                    DaoActionType.CreateOrUpdate -> {
                        dao.createOrUpdate(params[1] as Infraction)
                        return Unit
                    }
                    DaoActionType.Delete -> {
                        val ids = params[1] as LongArray
                        dao.delete(ids)
                        return Unit
                    }
                    else -> {}
                }
            }
            DatabaseDaoType.InspectionPoint -> {
                val dao = db.inspectionPointDao()
                when(daoActionType) {
                    // The size, first and last reads take no arguments.
                    DaoActionType.GetSize -> return dao.getSize()
                    DaoActionType.GetFirst -> return dao.getFirst()
                    DaoActionType.GetLast -> return dao.getLast()
                    DaoActionType.GetAll -> {
                        val from = params[1] as Date
                        // Unlike the other GetAll branches, params[2] here is an Int size and not
                        // an end Date. Passing a Date throws ClassCastException, for example
                        // execute(db, from, 50) is valid but execute(db, from, to) is not.
                        val size = params[2] as Int
                        return dao.getAll(from, size)
                    }
                    DaoActionType.Insert -> {
                        // InspectionPoint and TrackPoint rows are written with Insert rather than
                        // CreateOrUpdate.
                        dao.insert(params[1] as InspectionPoint)
                        return Unit
                    }
                    DaoActionType.Delete -> {
                        dao.delete(params[1] as InspectionPoint)
                        return Unit
                    }
                    DaoActionType.Empty -> {
                        // Empty takes no argument beyond the database.
                        dao.empty()
                        return Unit
                    }
                    else -> {}
                }
            }
            DatabaseDaoType.Package -> {
                val dao = db.packageDao()
                when(daoActionType) {
                    DaoActionType.GetAll -> {
                        // Package GetAll has no date range, so execute(db) suffices, unlike the
                        // GoodDriving and Infraction GetAll branches.
                        return dao.getAll()
                    }
                    DaoActionType.Insert -> {
                        // As with DrivingParam, the list argument goes through
                        // ListUtility.parseList rather than a direct cast.
                        dao.insert(ListUtility.parseList(params[1]))
                        return Unit
                    }
                    DaoActionType.Empty -> {
                        dao.empty()
                        return Unit
                    }
                    else -> {}
                }
            }
            DatabaseDaoType.User -> {
                val dao = db.userDao()
                when(daoActionType) {
                    DaoActionType.Get -> {
                        // User Get takes no argument, so it reads without any key.
                        return dao.get()
                    }
                    DaoActionType.CreateOrUpdate -> {
                        val user = params[1] as User
                        dao.createOrUpdate(user)
                        return Unit
                    }
                    DaoActionType.Empty -> {
                        dao.empty()
                        return Unit
                    }
                    else -> {}
                }
            }
            DatabaseDaoType.TrackPoint -> {
                val dao = db.trackPointDao()
                when(daoActionType) {
                    DaoActionType.GetFirstDate -> {
                        // This read needs only the database and returns whatever the DAO's
                        // getFirstDate yields.
                        return dao.getFirstDate()
                    }
                    DaoActionType.GetAll -> {
                        return dao.getAll()
                    }
                    DaoActionType.Insert -> {
                        // TrackPoints are inserted one at a time but deleted in bulk by a
                        // LongArray of ids.
                        dao.insert(params[1] as TrackPoint)
                        return Unit
                    }
                    DaoActionType.Delete -> {
                        val ids = params[1] as LongArray
                        dao.delete(ids)
                        return Unit
                    }
                    else -> {}
                }
            }
            DatabaseDaoType.Vehicle -> {
                val dao = db.vehicleDao()
                when(daoActionType) {
                    DaoActionType.Get -> {
                        // Both arguments are Strings, so swapping beaconAddress and vinValue passes
                        // the casts and silently queries the wrong values.
                        val beaconAddress = params[1] as String
                        val vinValue = params[2] as String
                        // Results reach the callback untyped, so the receiver must cast the
                        // returned value itself.
                        return dao.get(beaconAddress, vinValue)
                    }
                    DaoActionType.CreateOrUpdate -> {
                        val vehicle = params[1] as Vehicle
                        dao.createOrUpdate(vehicle)
                        return Unit
                    }
                    else -> {}
                }
            }
        }
        // This is reached for any pair a branch does not handle, for example DatabaseDaoType.User
        // with DaoActionType.Delete.
        return null
    }

    /**
     * AsyncTask calls this on the main thread after doInBackground finishes, so the callback may
     * update the UI directly.
     */
    override fun onPostExecute(result: Any?) {
        callback?.invoke(result)
    }
}
