/*
 * Fixed list of five tracks, with ids 1 to 5, that can be passed as initialTracks when no real
 * source is available.
 */
package com.example.myapp.viewmodel

import com.example.myapp.model.Track

object SampleData {
    val tracks: List<Track> = listOf(
        Track(1L, "夜曲", "周杰伦", "十一月的萧邦", "", 346_000L),
        Track(2L, "晴天", "周杰伦", "叶惠美", "", 429_000L),
        Track(3L, "稻香", "周杰伦", "魔杰座", "", 343_000L),
        Track(4L, "七里香", "周杰伦", "七里香", "", 457_000L),
        Track(5L, "青花瓷", "周杰伦", "我很忙", "", 359_000L),
    )
}
