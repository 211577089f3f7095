/*
 * Show event whose pageTime and sceneName writes land in the inherited parameter map.
 */
package com.selrivia.coral.bean

class ShowEvent : BaseEventTrack() {

    override fun getEventTrackCategory() = "10001";

    override fun getEventId() = "show";

    var pageTime: Long? by long_()

    var sceneName: String? by string()

}
