@file:JvmName("LyricLineKt")

package com.example.myapp.model

/**
 * 该行逐词文本拼接后是否与整行原文一致。
 */
fun hasRealWords(line: LyricLine): Boolean {
    if (line.words.isEmpty()) return false
    val joined = line.words.joinToString("") { it.text }
    return joined == line.text
}

/**
 * 估算「长音」唱完所需毫秒：从逐字/逐词时间戳推算。
 * 取时长的中位数作基线，无长音（最长与中位数相差 ≤50%）返回 450ms；
 * 有长音返回中位数 × 1.25（限制在 320..900）。
 * 无时间戳时返回 400ms 兜底。
 */
fun computeLongNoteMs(words: List<LyricWord>): Long {
    val durations = words.filter { it.endMs > it.startMs }
        .map { it.endMs - it.startMs }
        .filter { it > 0L }
    if (durations.isEmpty()) return 400L
    val sorted = durations.sorted()
    val median = sorted[sorted.size / 2]
    val max = sorted.last()
    return if (max - median <= median / 2) {
        450L
    } else {
        (median * 1.25).coerceIn(320.0, 900.0).toLong()
    }
}
