/*
 * Runs Indexer with TestIndexModule over a temporary folder and reads the results back through
 * TestIndexRepository, repeating scans on the same database file to check changed, removed and
 * returning files. The last case runs main itself and checks what it prints.
 */
package app.testindex

import com.altatix.sourceparser.Language
import com.altatix.sqlite.SqliteDatabase
import com.altatix.testindexer.DeclaredTest
import com.altatix.testindexer.TestKind.SUITE
import com.altatix.testindexer.TestKind.TEST
import java.io.ByteArrayOutputStream
import java.io.PrintStream
import java.nio.file.Path
import kotlin.io.path.createDirectories
import kotlin.io.path.deleteExisting
import kotlin.io.path.writeText
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertNotEquals
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir

class IndexerTest {

    @TempDir
    lateinit var dir: Path

    private val folder: Path get() = dir.resolve("src")
    /**
     * Lazy, so the database file is opened inside the temporary directory that JUnit injects for
     * each test.
     */
    private val database by lazy { SqliteDatabase(dir.resolve("index.db")) }
    private val repository by lazy { TestIndexRepository(database) }

    /**
     * Creates parent folders first, so nested paths such as "pkg/calc_test.go" can be written.
     */
    private fun write(path: String, text: String) =
        folder.resolve(path).also { it.parent.createDirectories() }.writeText(text.trimIndent())

    private fun index() = Indexer(database, listOf(TestIndexModule)).index(folder)

    private val kotlin = """
        class CalcTest {
            @Test fun adds() {}
            @Test fun subtracts() {}
        }
    """

    @Test
    fun `indexes a folder, and again after files change or go`() {
        write("CalcTest.kt", kotlin)
        write("pkg/calc_test.go", "package calc\nfunc TestSub(t *testing.T) {\n\tt.Run(\"neg\", func(t *testing.T) {})\n}")
        write("test_keep.py", "def test_keep():\n    pass")
        write("test_gone.py", "def test_gone():\n    pass")
        index()
        val calc = repository.loadTests("CalcTest.kt")!!
        assertEquals(Language.KOTLIN, calc.language)
        assertEquals(
            listOf(
                DeclaredTest(SUITE, "CalcTest", listOf(), 1, 4),
                DeclaredTest(TEST, "adds", listOf("CalcTest"), 2, 2),
                DeclaredTest(TEST, "subtracts", listOf("CalcTest"), 3, 3),
            ),
            calc.tests,
        )
        assertEquals(
            listOf(DeclaredTest(SUITE, "TestSub", listOf(), 2, 4), DeclaredTest(TEST, "neg", listOf("TestSub"), 3, 3)),
            repository.loadTests("pkg/calc_test.go")!!.tests,
        )
        // Snapshot taken before the second scan; the unchanged file must come back equal, since
        // its checksum skips recollection.
        val kept = repository.loadTests("test_keep.py")!!

        write("CalcTest.kt", kotlin.replace("adds", "addsTwo"))
        // The Go file still exists but declares no test, so an empty list is expected rather than
        // null.
        write("pkg/calc_test.go", "package calc\nfunc helper() {}")
        folder.resolve("test_gone.py").deleteExisting()
        index()
        val changed = repository.loadTests("CalcTest.kt")!!
        assertNotEquals(calc.checksum, changed.checksum)
        assertEquals(listOf("CalcTest", "addsTwo", "subtracts"), changed.tests.map { it.name })
        assertEquals(listOf<DeclaredTest>(), repository.loadTests("pkg/calc_test.go")!!.tests)
        // The deleted file's row is marked removed, so the repository is expected to find nothing.
        assertNull(repository.loadTests("test_gone.py"))
        assertEquals(kept, repository.loadTests("test_keep.py"))
    }

    @Test
    fun `indexes a file again when it comes back after it was gone`() {
        // The file is indexed, deleted, then written back with the same content; it must be
        // collected again rather than matched against its removed row.
        write("test_back.py", "def test_back():\n    pass")
        index()
        folder.resolve("test_back.py").deleteExisting()
        index()
        write("test_back.py", "def test_back():\n    pass")
        index()
        assertEquals(listOf("test_back"), repository.loadTests("test_back.py")!!.tests.map { it.name })
    }

    @Test
    fun `shows a file's indexed tests from the start, or that it is not indexed`() {
        write("CalcTest.kt", kotlin)
        // Has test-like text but an extension the indexer does not know, so it must show as not
        // indexed.
        write("notes.txt", "@Test fun adds() {}")
        val out = ByteArrayOutputStream()
        val stdout = System.out
        // Captures main's println output, and the finally block restores the real stdout even if
        // main throws.
        System.setOut(PrintStream(out, true))
        try {
            // Never.kt is never written, so it checks the output for a path that is absent from
            // the folder.
            main(arrayOf(dir.resolve("index.db").toString(), folder.toString(), "CalcTest.kt", "notes.txt", "Never.kt"))
        } finally {
            System.setOut(stdout)
        }
        val lines = out.toString().lines()
        // The checksum differs from run to run of the sample, so only the prefix of the header
        // line is checked.
        assertTrue(lines[0].startsWith("CalcTest.kt: KOTLIN, checksum "), lines[0])
        assertEquals(
            listOf(
                "  SUITE CalcTest (lines 1-4)",
                "  TEST CalcTest > adds (lines 2-2)",
                "  TEST CalcTest > subtracts (lines 3-3)",
                "notes.txt: not indexed",
                "Never.kt: not indexed",
            ),
            lines.subList(1, 6),
        )
        // Reads the database file that main wrote, through this test's own repository.
        assertNull(repository.loadTests("notes.txt"))
    }
}
