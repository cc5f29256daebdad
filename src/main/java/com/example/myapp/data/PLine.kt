package com.example.myapp.data

import com.example.myapp.model.LyricWord

/**
 * 歌词解析的中间行结构：时间范围、角色、语言、分组键、文本与逐字内容。
 */
private class PLine(
    val begin: Long, val end: Long,
    val role: String?, val lang: String?, val key: String?,
    val text: String, val words: List<LyricWord>,
    val singer: Int = 0,
)
