/*
 * Hands out a new CompletableJob with no parent each time it is invoked.
 */
package com.selrivia.coral.collect

import kotlinx.coroutines.CompletableJob
import kotlinx.coroutines.Job

internal object CollectJobFactory : () -> CompletableJob {
    override fun invoke(): CompletableJob = Job()
}
