/*
 * Decides whether a jar or class name should skip swazzling by searching it against user-supplied
 * regexes, which are compiled lazily on the first check.
 */
package io.embrace.android.gradle.swazzler.compile.swazzler

import io.embrace.android.gradle.swazzler.Logger
import java.io.Serializable
import java.util.regex.Pattern

/** The regex filter specified by the user to skip swazzling for a specific scenario. */
class SwazzleFilter(internal val skipList: List<String>, private val kind: Kind) :
    Serializable {

  enum class Kind(internal val desc: String) {
    JAR("jar"),
    CLASS("class")
  }

  /**
   * Lazy, so patterns compile, and a malformed regex throws, only when shouldSkip first runs
   * rather than at construction.
   */
  private val skipPatterns: Lazy<List<Pattern>>

  init {
    skipPatterns = lazy { buildPatternListOfRegex(skipList, kind.desc) }
  }

  fun shouldSkip(name: String): Boolean {
    for (pattern in skipPatterns.value) {
      // find() matches anywhere in the name, so the pattern "Foo" skips "com.x.FooBar"; the first
      // matching pattern returns immediately.
      if (pattern.matcher(name).find()) {
        Logger.newLogger(SwazzleFilter::class.java)
            .info(
                "Skipping swazzling for {${kind.desc}=$name} since it matched {regex=${pattern.pattern()}}"
            )
        return true
      }
    }
    return false
  }

  private fun buildPatternListOfRegex(regexList: List<String>, kind: String): List<Pattern> {
    val logger = Logger.newLogger(SwazzleFilter::class.java)
    return regexList.map {
      logger.info("Found $kind {$it} regex to skip swazzling ")
      Pattern.compile(it)
    }
  }
}
