package app.testindex

import org.jetbrains.exposed.v1.core.Column
import org.jetbrains.exposed.v1.core.Table

/**
 * The declared-tests index: one row per test or suite a file declares.
 * [firstLineColumn]/[lastLineColumn] are the lines where the test's own code lives.
 */
object DeclaredTestsTable : Table("declared_tests") {

  /**
   * Indexed for lookups of one file's rows.
   */
  val fileIdColumn = integer("file_id").index()
  /**
   * Five characters hold a kind such as SUITE.
   */
  val kindColumn = varchar("kind", 5)
  val nameColumn = text("name")
  val ownersColumn = text("owners")
  val firstLineColumn = integer("first_line")
  val lastLineColumn = integer("last_line")
}
