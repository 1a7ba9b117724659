package app.testindex

import com.altatix.sourceparser.Language
import org.jetbrains.exposed.v1.core.Column
import org.jetbrains.exposed.v1.core.Table
import org.jetbrains.exposed.v1.jdbc.JdbcTransaction
import org.jetbrains.exposed.v1.jdbc.batchInsert

/** A part of the index: its own tables, and a collector for each scan. */
interface IndexerModule {

    val version: Int

    /** Created when missing, before a scan. */
    val tables: List<Table>

    fun newCollector(): IndexCollector
}

/** Gathers what a module indexes while the files of one scan are read, then persists it. */
interface IndexCollector {

    /** Called for each new or changed file. */
    fun collect(path: String, language: Language, reader: SourceTree)

    /** Called once, in the transaction that records the scan's files. */
    fun persist(transaction: JdbcTransaction, index: FileIndex)
}

/** The files of a scan, as recorded in [FilesTable]. */
class FileIndex(private val staleIds: Collection<Int>, private val liveIds: Map<String, Int>) {

    /** The ids of the changed and gone files, whose rows must go. */
    fun staleFileIds(): Collection<Int> = staleIds

    /** The id of the live file at [path], or null. */
    fun id(path: String): Int? = liveIds[path]
}

/** Inserts one row into [table] per item of [rows], [values] giving its values in the order of [columns]. */
fun <T> JdbcTransaction.insertRows(
    table: Table,
    columns: List<Column<*>>,
    rows: List<T>,
    values: (T) -> Array<Any?>,
) {
    table.batchInsert(rows) { row ->
        values(row).forEachIndexed { index, value ->
            @Suppress("UNCHECKED_CAST")
            this[columns[index] as Column<Any?>] = value
        }
    }
}
