package com.altatix.sqlite

import java.nio.file.Path
import java.sql.Connection
import org.jetbrains.exposed.v1.core.DatabaseConfig
import org.jetbrains.exposed.v1.jdbc.Database
import org.jetbrains.exposed.v1.jdbc.JdbcTransaction
import org.jetbrains.exposed.v1.jdbc.transactions.transaction as exposedTransaction

/** A SQLite file, created when missing, opened through Exposed. */
class SqliteDatabase(file: Path) {

    // SQLite knows only the serializable and read-uncommitted isolation levels.
    private val database = Database.connect(
        "jdbc:sqlite:$file",
        "org.sqlite.JDBC",
        databaseConfig = DatabaseConfig { defaultIsolationLevel = Connection.TRANSACTION_SERIALIZABLE },
    )

    /** Runs [block] in one transaction and returns its value. */
    fun <T> transaction(block: JdbcTransaction.() -> T): T = exposedTransaction(database) { block() }
}
