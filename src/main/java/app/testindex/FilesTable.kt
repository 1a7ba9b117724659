package app.testindex

import com.altatix.sourceparser.Language
import org.jetbrains.exposed.v1.core.Table

/**
 * The indexed files: one live row per path. A file gone from the folder keeps its row with
 * [removedAtColumn] set, the time of the scan that missed it in epoch milliseconds.
 */
object FilesTable : Table("files") {

  val idColumn = integer("id").autoIncrement()
  val pathColumn = text("path")
  val checksumColumn = varchar("checksum", 64)
  val languageColumn = enumerationByName("language", 10, Language::class)
  val removedAtColumn = long("removed_at").nullable()

  override val primaryKey = PrimaryKey(idColumn)
}
