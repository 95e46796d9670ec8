package io.embrace.android.gradle.swazzler.instrumentation

import io.embrace.android.gradle.swazzler.Logger

/**
 * The logger is tagged with the factory class, so messages from this file show up under that name.
 */
private val logger = Logger.newLogger(SwazzleAsmClassVisitorFactory::class.java)
