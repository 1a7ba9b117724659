/*
 * Scans a folder for source files by extension and hashes each one. Only files that are new, or
 * whose SHA-256 differs from their live FilesTable row, are parsed into a SourceTree and passed to
 * every module's collector. After the walk, one transaction marks vanished files removed, inserts
 * or updates rows for changed files, and then lets each collector persist, so file rows and module
 * data commit together. Each module gives a fresh collector per scan, and FileIndex tells the
 * collectors which old file ids to drop and which id each live path now has.
 */
package app.testindex

import com.altatix.sourceparser.Language
import com.altatix.sqlite.SqliteDatabase
import java.nio.file.Files
import java.nio.file.Path
import java.security.MessageDigest
import org.jetbrains.exposed.v1.core.eq
import org.jetbrains.exposed.v1.core.inList
import org.jetbrains.exposed.v1.core.isNull
import org.jetbrains.exposed.v1.jdbc.SchemaUtils
import org.jetbrains.exposed.v1.jdbc.insert
import org.jetbrains.exposed.v1.jdbc.select
import org.jetbrains.exposed.v1.jdbc.selectAll
import org.jetbrains.exposed.v1.jdbc.update

/**
 * Indexes the source files of a folder into [database]: records them in [FilesTable] and hands
 * each new or changed file to the collectors of [modules].
 */
class Indexer(private val database: SqliteDatabase, private val modules: List<IndexerModule>) {

    /**
     * Keys are the text after the last dot, matched case-sensitively. A name with no dot gives "",
     * and it is skipped like any extension not listed, so "notes.txt" is never indexed.
     */
    private val languages = mapOf(
        "kt" to Language.KOTLIN, "kts" to Language.KOTLIN,
        "java" to Language.JAVA,
        "py" to Language.PYTHON,
        "go" to Language.GO,
        "rs" to Language.RUST,
        "js" to Language.JAVASCRIPT, "jsx" to Language.JAVASCRIPT, "mjs" to Language.JAVASCRIPT, "cjs" to Language.JAVASCRIPT,
        "ts" to Language.TYPESCRIPT, "mts" to Language.TYPESCRIPT, "cts" to Language.TYPESCRIPT,
        "tsx" to Language.TSX,
        "c" to Language.C, "h" to Language.C,
        "cc" to Language.CPP, "cpp" to Language.CPP, "cxx" to Language.CPP,
        "hh" to Language.CPP, "hpp" to Language.CPP, "hxx" to Language.CPP,
    )

    /** Indexes [folder]; paths are relative to it, with `/`. A file whose checksum is unchanged is not read again. */
    fun index(folder: Path) {
        // Creates FilesTable and every module table when they are missing, before the live rows
        // are read.
        database.transaction { SchemaUtils.create(FilesTable, *modules.flatMap { it.tables }.toTypedArray()) }
        // Rows with no removal time, keyed by path. A path that was removed and later came back
        // has no entry here, so it is handled as new.
        val live = database.transaction {
            FilesTable.selectAll().where { FilesTable.removedAtColumn.isNull() }.associateBy { it[FilesTable.pathColumn] }
        }
        val collectors = modules.map { it.newCollector() }
        val found = HashSet<String>()
        val changed = HashMap<String, Pair<String, Language>>()
        Files.walk(folder).use { files ->
            for (file in files.filter(Files::isRegularFile)) {
                val language = languages[file.fileName.toString().substringAfterLast('.', "")] ?: continue
                // Joins the path elements with "/" whatever the platform separator is, e.g.
                // "pkg/calc_test.go".
                val path = folder.relativize(file).joinToString("/")
                found += path
                val bytes = Files.readAllBytes(file)
                // Lowercase hex of a 32-byte digest gives 64 characters, the width of the checksum
                // column.
                val checksum = MessageDigest.getInstance("SHA-256").digest(bytes).joinToString("") { "%02x".format(it) }
                // When the checksum matches the live row, the file is neither parsed nor
                // collected, and its stored module data stays as it is.
                if (live[path]?.get(FilesTable.checksumColumn) == checksum) continue
                changed[path] = checksum to language
                val tree = SourceTree(String(bytes, Charsets.UTF_8), language)
                collectors.forEach { it.collect(path, language, tree) }
            }
        }
        database.transaction {
            // Paths that had a live row but were not seen in this walk.
            val goneIds = (live.keys - found).map { live.getValue(it)[FilesTable.idColumn] }
            FilesTable.update({ FilesTable.idColumn inList goneIds }) {
                it[removedAtColumn] = System.currentTimeMillis()
            }
            for ((path, entry) in changed) {
                val (checksum, language) = entry
                // No live row means a new or returned path, which gets a fresh row and id rather
                // than reviving its removed row.
                val id = live[path]?.get(FilesTable.idColumn)
                if (id == null) {
                    FilesTable.insert {
                        it[pathColumn] = path
                        it[checksumColumn] = checksum
                        it[languageColumn] = language
                    }
                } else {
                    FilesTable.update({ FilesTable.idColumn eq id }) {
                        it[checksumColumn] = checksum
                        it[languageColumn] = language
                    }
                }
            }
            // Old ids whose module data must go: gone files, and changed files that already had a
            // row. New files add nothing here.
            val staleIds = goneIds + changed.keys.mapNotNull { live[it]?.get(FilesTable.idColumn) }
            // Read after the inserts, so paths inserted above have their new ids; removed rows are
            // left out.
            val liveIds = FilesTable.select(FilesTable.idColumn, FilesTable.pathColumn)
                .where { FilesTable.removedAtColumn.isNull() }
                .associate { it[FilesTable.pathColumn] to it[FilesTable.idColumn] }
            val index = FileIndex(staleIds, liveIds)
            collectors.forEach { it.persist(this, index) }
        }
    }
}
