package app.testindex

import com.altatix.sqlite.SqliteDatabase
import java.nio.file.Files
import java.nio.file.Path
import kotlin.system.exitProcess

/**
 * `java -jar testindex.jar <database> <folder> [<path>…]`: indexes the folder into the database
 * file, then prints the indexed tests of each path.
 */
fun main(args: Array<String>) {
    if (args.size < 2 || !Files.isDirectory(Path.of(args[1]))) {
        System.err.println("usage: java -jar testindex.jar <database> <folder> [<path>...]")
        exitProcess(2)
    }
    val database = SqliteDatabase(Path.of(args[0]))
    Indexer(database, listOf(TestIndexModule)).index(Path.of(args[1]))
    val repository = TestIndexRepository(database)
    for (path in args.drop(2)) {
        val indexed = repository.loadTests(path)
        if (indexed == null) {
            println("$path: not indexed")
            continue
        }
        println("$path: ${indexed.language}, checksum ${indexed.checksum}")
        for (test in indexed.tests) {
            println("  ${test.kind} ${(test.owners + test.name).joinToString(" > ")} (lines ${test.first}-${test.last})")
        }
    }
}
