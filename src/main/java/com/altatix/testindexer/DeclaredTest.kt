package com.altatix.testindexer

import com.altatix.sourceparser.Language

/** What a declared test is; the name is stored in a five-character column. */
enum class TestKind { SUITE, TEST }

/**
 * A test or suite a file declares: its [owners] are the enclosing suites, outermost first, and
 * [first] and [last] the 1-based lines where its own code starts and ends.
 */
data class DeclaredTest(
    val kind: TestKind,
    val name: String,
    val owners: List<String>,
    val first: Int,
    val last: Int,
)

/** The tests indexed for one file, with the file's checksum and language. */
data class IndexedTests(
    val checksum: String,
    val language: Language,
    val tests: List<DeclaredTest>,
)
