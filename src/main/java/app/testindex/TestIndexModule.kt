/*
 * Collects the tests each scanned file declares and later writes them to the declared-tests table.
 * Each scan gets its own TestCollector, so the map of tests by path starts empty. collect runs
 * once per scanned file and fills that map. persist must run after the scan, because it writes
 * whatever the map holds by then.
 */
package app.testindex

import com.altatix.sourceparser.Language
import com.altatix.testindexer.DeclaredTest
import java.util.concurrent.ConcurrentHashMap
import org.jetbrains.exposed.v1.core.Table
import org.jetbrains.exposed.v1.jdbc.JdbcTransaction

/** Indexes the tests each file declares. */
internal object TestIndexModule : IndexerModule {

    override val version: Int = 1

    override val tables: List<Table> = listOf(DeclaredTestsTable)

    override fun newCollector(): IndexCollector = TestCollector()

    /**
     * Gathers the tests during the scan and persists them.
     */
    private class TestCollector : IndexCollector {

        /** The tests each file declares, keyed by path. */
        private val testsByFile = ConcurrentHashMap<String, List<DeclaredTest>>()

        override fun collect(path: String, language: Language, reader: SourceTree) {
            if (!DeclaredTestCollector.isSupported(language)) return
            val found = DeclaredTestCollector.collectTests(language, reader)
            if (found.isEmpty()) return
            // merge joins the lists when one path is collected twice, so [a] then [b] becomes [a,
            // b]. ConcurrentHashMap applies each merge to its key atomically.
            testsByFile.merge(path, found, List<DeclaredTest>::plus)
        }

        override fun persist(transaction: JdbcTransaction, index: FileIndex) {
            with(transaction) {
                // Tests are deleted for every stale file id, including files that now declare
                // none. Tests are inserted only for paths in the map that index::id resolves.
                TestIndexRepository.replaceTests(this, index.staleFileIds(), testsByFile, index::id)
            }
        }
    }
}
