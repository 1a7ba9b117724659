package app.testindex

import com.altatix.sqlite.SqliteDatabase
import com.altatix.testindexer.DeclaredTest
import com.altatix.testindexer.IndexedTests
import com.altatix.testindexer.TestKind
import org.jetbrains.exposed.v1.core.Op
import org.jetbrains.exposed.v1.core.ResultRow
import org.jetbrains.exposed.v1.core.and
import org.jetbrains.exposed.v1.core.eq
import org.jetbrains.exposed.v1.core.inList
import org.jetbrains.exposed.v1.core.isNull
import org.jetbrains.exposed.v1.jdbc.JdbcTransaction
import org.jetbrains.exposed.v1.jdbc.deleteWhere
import org.jetbrains.exposed.v1.jdbc.select
import org.jetbrains.exposed.v1.jdbc.selectAll

class TestIndexRepository(private val database: SqliteDatabase) {

    /** The tests recorded for one path, or null when the path is not indexed. */
    fun loadTests(path: String): IndexedTests? = database.transaction { queryTests(path, this) }

    private fun matchesPath(path: String): Op<Boolean> =
        (FilesTable.pathColumn eq path) and FilesTable.removedAtColumn.isNull()

    private fun fileIdMatches(row: ResultRow): Op<Boolean> =
        DeclaredTestsTable.fileIdColumn eq row[FilesTable.idColumn]

    // The tests are returned in a deterministic order.
    private fun queryTests(path: String, transaction: JdbcTransaction): IndexedTests? {
        // singleOrNull gives null both when no row matches and when more than one does.
        val file = FilesTable.select(FilesTable.idColumn, FilesTable.checksumColumn, FilesTable.languageColumn)
            .where { matchesPath(path) }.singleOrNull()
            ?: return null
        // Dropping empty pieces makes an empty owners list, stored as "", load back as an empty
        // list rather than [""].
        val tests = DeclaredTestsTable.selectAll().where { fileIdMatches(file) }.map { row ->
            DeclaredTest(
                TestKind.valueOf(row[DeclaredTestsTable.kindColumn]),
                row[DeclaredTestsTable.nameColumn],
                row[DeclaredTestsTable.ownersColumn].split("\u001f").filter { it.isNotEmpty() },
                row[DeclaredTestsTable.firstLineColumn],
                row[DeclaredTestsTable.lastLineColumn],
            )
        }
        // Sorting happens here because the select has no ORDER BY, so rows arrive in whatever
        // order the database returns.
        return IndexedTests(
            file[FilesTable.checksumColumn],
            file[FilesTable.languageColumn],
            tests.sortedWith(DeclaredTestCollector.ordering),
        )
    }

    companion object {

        /** Deletes the tests of [ids] and inserts [tests] for the files [idOf] resolves. */
        fun replaceTests(
            transaction: JdbcTransaction,
            ids: Collection<Int>,
            tests: Map<String, List<DeclaredTest>>,
            idOf: (String) -> Int?,
        ) {
            // distinct drops repeated ids, and chunking caps each IN list at 500 ids. For example,
            // 1200 ids need three deletes, of 500, 500 and 200 ids.
            ids.distinct().chunked(500).forEach { chunk ->
                DeclaredTestsTable.deleteWhere { idInList(chunk, this) }
            }
            // Sorting by path fixes the insert order, and a path that idOf cannot resolve
            // contributes no rows.
            val rows = tests.entries.sortedBy { it.key }.flatMap { (path, declared) ->
                val fileId = idOf(path) ?: return@flatMap emptyList<Pair<Int, DeclaredTest>>()
                declared.map { fileId to it }
            }
            // Each (fileId, test) pair becomes one row, with its values in the same order as the
            // column list.
            transaction.insertRows(
                DeclaredTestsTable,
                listOf(
                    DeclaredTestsTable.fileIdColumn,
                    DeclaredTestsTable.kindColumn,
                    DeclaredTestsTable.nameColumn,
                    DeclaredTestsTable.ownersColumn,
                    DeclaredTestsTable.firstLineColumn,
                    DeclaredTestsTable.lastLineColumn,
                ),
                rows,
            ) { (fileId, test) ->
                arrayOf(
                    fileId,
                    test.kind.name,
                    test.name,
                    test.owners.joinToString("\u001f"),
                    test.first,
                    test.last,
                )
            }
        }

        /**
         * Builds the IN condition on file id for one chunk of ids.
         */
        private fun idInList(chunk: List<Int>, table: DeclaredTestsTable): Op<Boolean> =
            DeclaredTestsTable.fileIdColumn.inList(chunk)
    }
}
