package com.example.myapp.model

/**
 * 逐字/逐词时间信息，单位为毫秒。
 */
data class LyricWord(
    val startMs: Long,
    val endMs: Long,
    val text: String
)
