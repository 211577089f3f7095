/*
 * Lists the sources a download can come from: HXC and TENCENT.
 */
package com.selrivia.coral.profile.download

/**
 * 下载来源
 */
enum class DownloadSource {
    HXC,

    /** 腾讯 */
    TENCENT
}
