/*
 * Models one timed lyric line, with helpers that derive word timings and a long-note duration.
 * splitWords returns the stored words when present; otherwise it tokenizes the text and divides
 * the time span evenly. hasRealWords tests whether the stored words rebuild the line text exactly,
 * and computeLongNoteMs works from word durations using their median.
 */
package com.example.myapp.model

/**
 * 一行歌词。若 [words] 非空，使用逐词/逐字；否则可用 [splitWords] 根据起止时间
 * 与词数做线性分配。
 * [translation] / [transliteration] 为可选行级辅助文本。
 * [isBackground] 为背景/和声行。
 * [isDuet] 为对唱标记；[singer] 为声部索引。
 */
data class LyricLine(
    val timestamp: Long,
    val text: String,
    val words: List<LyricWord> = emptyList(),
    val translation: String = "",
    val transliteration: String = "",
    /** 该行整体结束时间（毫秒）。0=未知。 */
    val endMs: Long = 0L,
    /** 原词主语言（BCP-47，如 ja/en/zh）。 */
    val sourceLang: String = "",
    /** 目标译文主语言。 */
    val targetLang: String = "",
    /** 背景/和声行。 */
    val isBackground: Boolean = false,
    /** 对唱。单人歌保持 false。 */
    val isDuet: Boolean = false,
    /** 声部（0/1）。 */
    val singer: Int = 0,
) {
    /** 行结束时间：[endMs] 晚于行起始时用它，否则用下一行的起始时间。 */
    fun effectiveEndMs(nextStart: Long): Long = if (endMs > timestamp) endMs else nextStart

    /** 在 [startMs] 与 [endMs] 之间按文本切分，平均分配逐字时间。 */
    fun splitWords(startMs: Long, endMs: Long): List<LyricWord> {
        if (words.isNotEmpty()) return words
        val toks = tokenize(text)
        if (toks.isEmpty()) return emptyList()
        // A zero or negative span produces no words rather than words with inverted times.
        if (endMs <= startMs) return emptyList()
        val total = endMs - startMs
        // Integer division puts the remainder on the last token: 0..1000 with 3 tokens gives
        // 0-333, 333-666 and 666-1000.
        val per = total / toks.size
        return toks.mapIndexed { i, t ->
            val s = startMs + i * per
            val e = if (i == toks.lastIndex) endMs else startMs + (i + 1) * per
            LyricWord(s, e, t)
        }
    }

    /** 含空格时按分隔切分并去掉空白段，否则逐字符切分。 */
    private fun tokenize(s: String): List<String> {
        val t = s.trim()
        if (t.isEmpty()) return emptyList()
        // "a  b" splits into "a" and "b" with the empty piece dropped, while "你好" becomes "你" and
        // "好".
        return if (t.any { it == ' ' }) {
            t.split(' ').filter { it.isNotBlank() }
        } else {
            t.toCharArray().map { it.toString() }
        }
    }
}

/**
 * 该行逐词文本拼接后是否与整行原文一致。
 */
fun hasRealWords(line: LyricLine): Boolean {
    if (line.words.isEmpty()) return false
    val joined = line.words.joinToString("") { it.text }
    // The join uses no separator, so words "Hello" and "world" against the text "Hello world"
    // return false.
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
    // For an even count this takes the upper middle element, for example index 2 of 4.
    val median = sorted[sorted.size / 2]
    val max = sorted.last()
    // Durations 200, 300 and 400 give median 300 and a gap of 100, which is no more than 150, so
    // the result is 450. Durations 200, 300 and 800 give a gap of 500, so the result is 375.
    return if (max - median <= median / 2) {
        450L
    } else {
        (median * 1.25).coerceIn(320.0, 900.0).toLong()
    }
}
