/*
 * Holds one CompletableJob for this package, created lazily on first access.
 */
package com.selrivia.coral.collect

import kotlinx.coroutines.CompletableJob
import kotlinx.coroutines.Job

private val CollectJob: CompletableJob by lazy { Job() }
