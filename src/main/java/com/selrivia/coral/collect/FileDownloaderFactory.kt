/*
 * Supplies a new FileDownloader on each invocation, usable as a plain function.
 */
package com.selrivia.coral.collect

import com.selrivia.coral.utils.FileDownloader

internal object FileDownloaderFactory : () -> FileDownloader {
    override fun invoke(): FileDownloader = FileDownloader()
}
