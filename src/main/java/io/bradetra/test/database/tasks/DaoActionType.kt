/*
 * Operation selector that DatabaseTask pairs with a DatabaseDaoType to choose one DAO call.
 */
package io.bradetra.test.database.tasks

enum class DaoActionType {
    CreateOrUpdate, Delete, Empty, Get, GetAll, GetFirst, GetFirstDate, GetFirstNotReported, GetLast, GetSize, Insert
}
