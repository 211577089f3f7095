/*
 * Lists two download source constants, HXC and TENCENT.
 */
package com.tencent.liteav.demo.player.download

enum class DownloadSource {
    HXC,
    TENCENT
}
