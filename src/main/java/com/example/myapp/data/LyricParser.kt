/*
 * Converts lyric and subtitle text into LyricLine values sorted by time, all in milliseconds.
 * parseAuto looks at the start of the text and sends it to the ASS, SRT/VTT, TTML or LRC parser.
 * Each parser turns its own time syntax into milliseconds, and the LRC and TTML paths also build
 * per-word timings. LRC lines that start within 150 ms of each other collapse into one main line
 * with a translation. TTML lines are grouped by key, by role or by a 500 ms window into main text,
 * translation and transliteration. Nothing is kept between calls: every parse works only on its
 * argument and local variables.
 */
package com.example.myapp.data

import com.example.myapp.model.LyricLine
import com.example.myapp.model.LyricWord
import com.example.myapp.util.AppLog
import kotlin.math.abs

object LyricParser {

    // 将 LRC 文本解析为按时间排序的歌词行。
    // 时间相近的额外一行会作为翻译合并到主行。
    fun parseLrc(text: String): List<LyricLine> {
        // The offset is read once for the whole text and added to every line and word time in this
        // path. For example, [offset:-200] moves a line at 1000 to 800.
        val offsetMs = parseOffset(text)
        // Matches tags such as [01:02.34]: minutes, seconds and an optional fraction after '.' or
        // ':'. Tags that begin with letters, such as [ar:...] or [offset:...], never match, so
        // those metadata lines are dropped at the isEmpty check below.
        val timeRegex = Regex("\\[(\\d+):(\\d+)(?:[.:](\\d+))?]")
        // Matches the "[start,duration]" bracket form. Only the first number of the first bracket
        // becomes the line time; the duration is not used.
        val qrcTagRegex = Regex("\\[(\\d+),(\\d+)]")
        val list = mutableListOf<LyricLine>()

        text.lineSequence().forEach { rawLine ->
            val line = rawLine.trim()
            if (line.isEmpty()) return@forEach
            // This form is checked before ordinary time tags, so a line that carries one of these
            // brackets never reaches the LRC time-tag handling below.
            val qrcMatches = qrcTagRegex.findAll(line).toList()
            if (qrcMatches.isNotEmpty()) {
                var body = line
                qrcMatches.forEach { body = body.replace(it.value, "") }
                body = body.trim()
                if (body.isNotEmpty()) {
                    // Even when several such brackets appear, one line yields a single LyricLine.
                    // A digit run too long for a Long falls back to 0.
                    val start = qrcMatches[0].groupValues[1].toLongOrNull() ?: 0L
                    list.add(
                        LyricLine(
                            timestamp = start + offsetMs,
                            text = cleanLyricText(body),
                            words = parseParenWords(body).shiftedBy(offsetMs)
                        )
                    )
                }
                return@forEach
            }

            // 一行可有多个时间标签
            val matches = timeRegex.findAll(line).toList()
            // Lines with no time tag (plain text or letter-keyed metadata) produce nothing.
            if (matches.isEmpty()) return@forEach
            var lyricText = line
            matches.forEach { lyricText = lyricText.replace(it.value, "") }
            lyricText = lyricText.trim()
            if (lyricText.isEmpty()) return@forEach
            // The angle-bracket word form <mm:ss.xx> is tried first and the parenthesised
            // (start,duration) form second. The resulting word list is built once and shared by
            // every timestamp copy of this line.
            var loadedWords = parseEnhancedWords(lyricText)
            if (loadedWords.isEmpty()) loadedWords = parseParenWords(lyricText)
            loadedWords = loadedWords.shiftedBy(offsetMs)
            // The display text loses its word-level timing tags here, so tags like <00:01.00>
            // never reach the screen.
            val displayText = cleanLyricText(lyricText)
            // Each time tag yields its own LyricLine with the same text. For example,
            // "[00:10.00][01:20.00]Hi" becomes lines at 10000 and 80000.
            matches.forEach { m ->
                val min = m.groupValues[1].toLong()
                val sec = m.groupValues[2].toLong()
                val frac = m.groupValues[3]
                // 小数部分补齐到三位后按毫秒计
                val millis = frac.padEnd(3, '0').take(3).toLongOrNull() ?: 0L
                val timestamp = min * 60_000L + sec * 1_000L + millis
                list.add(LyricLine(timestamp = timestamp + offsetMs, text = displayText, words = loadedWords))
            }
        }
        // Sorting must come first because mergeTranslations only looks forward from each line.
        return mergeTranslations(list.sortedBy { it.timestamp })
    }

    // 统一歌词入口：按文本内容特征选择对应解析器。
    fun parseAuto(text: String): List<LyricLine> {
        // The byte-order mark is removed so detection and the LRC regexes see the real first
        // character.
        val body = text.removePrefix("\uFEFF").trimStart()
        // Only the first 4000 characters, lowercased, are checked for markers, except "-->", which
        // is searched in the whole body. The order of the branches decides the winner when markers
        // overlap: ASS first, then SRT/VTT, then XML-like markers, with LRC as the fallback.
        val head = body.take(4000).lowercase()
        return when {
            "[events]" in head || "dialogue:" in head -> parseAss(body)
            "webvtt" in head || "-->" in body -> parseSubtitle(body)
            head.contains("<tt") || head.contains("<?xml") || head.contains("<body") ||
                head.contains("<head") || head.contains("itunes:") || head.contains("<p") ||
                head.contains("<div") || head.contains("<span") -> parseTtml(body)
            else -> parseLrc(body)
        }
    }

    // --- 字幕与歌词到 LyricLine 的转换 ---

    // [offset:N] 毫秒偏移量，应用到每行时间戳
    private fun parseOffset(text: String): Long {
        // Only the first [offset:N] tag counts. Case and spaces around ':' are ignored, and the
        // value may carry a sign. A missing or overflowing value gives 0.
        val m = Regex("\\[offset\\s*:\\s*([+-]?\\d+)]", RegexOption.IGNORE_CASE).find(text)
        return m?.groupValues?.get(1)?.toLongOrNull() ?: 0L
    }

    // SRT/VTT 共用：按时间区间切分，区间内多行文本合并
    private fun parseSubtitle(text: String): List<LyricLine> {
        // The hour part is optional and only the start time before "-->" is captured; the end time
        // is ignored. For example, "00:01:02,500 -->" gives 62500, and "01:02.5 -->" gives 0 h, 1
        // min, 2 s and 500 ms, also 62500.
        val timeRegex = Regex("(?:(\\d+):)?(\\d+):(\\d+)[,.](\\d+)\\s*-->")
        val result = mutableListOf<LyricLine>()
        // A value of -1 means no cue is open. buf gathers the text lines of the current cue.
        var startMs = -1L
        val buf = StringBuilder()
        // A cue is emitted only when a start time and non-blank text both exist. Both are then
        // reset, so flush can be called at every blank line, at every new timing line and at the
        // end without creating empty lines.
        fun flush() {
            if (startMs >= 0 && buf.isNotBlank()) {
                result.add(LyricLine(timestamp = startMs, text = stripSubTags(buf.toString()).trim(), words = emptyList()))
            }
            buf.setLength(0)
            startMs = -1L
        }
        text.lineSequence().forEach { raw ->
            val line = raw.trim()
            // A blank line closes the current cue.
            if (line.isEmpty()) { flush(); return@forEach }
            // 跳过头部与标记行
            if (line.startsWith("WEBVTT", true) || line.startsWith("NOTE", true) ||
                line.startsWith("Kind:", true) || line.startsWith("Language:", true) ||
                line.startsWith("STYLE", true)
            ) return@forEach
            val m = timeRegex.find(line)
            if (m != null) {
                // A new timing line closes the previous cue even when no blank line separates
                // them.
                flush()
                startMs = parseSubTime(m)
                return@forEach
            }
            // A digit-only line before any timing line is taken as the cue number and skipped.
            // Once a cue is open, digit-only lines are kept as text.
            if (startMs < 0 && line.matches(Regex("\\d+"))) return@forEach
            // Text that appears before any timing line is discarded.
            if (startMs >= 0) {
                if (buf.isNotEmpty()) buf.append('\n')
                buf.append(line)
            }
        }
        // Emits the last cue when the text does not end with a blank line.
        flush()
        return result.sortedBy { it.timestamp }
    }

    private fun parseAss(text: String): List<LyricLine> {
        val result = mutableListOf<LyricLine>()
        text.lineSequence().forEach { raw ->
            val line = raw.trim()
            if (!line.startsWith("Dialogue:", true)) return@forEach
            val body = line.substringAfter(':').trim()
            // The limit of 10 keeps commas inside the tenth field, the dialogue text, from
            // splitting it further. Field 1 is the start time and field 9 is the text; lines with
            // fewer fields are skipped.
            val parts = body.split(',', limit = 10)
            if (parts.size < 10) return@forEach
            val start = parseAssTime(parts[1])
            val lyric = cleanAssText(parts[9])
            // A start of -1 (a bad time) or text that is blank after cleaning drops the line. The
            // end time is not used.
            if (start >= 0 && lyric.isNotBlank()) {
                result.add(LyricLine(timestamp = start, text = lyric, words = emptyList()))
            }
        }
        return result.sortedBy { it.timestamp }
    }

    /**
     * Group 1 (hours) may be empty and then counts as 0. The fraction becomes milliseconds after
     * padding or cutting to three digits, so ",5" gives 500 and ",1234" gives 123.
     */
    private fun parseSubTime(m: MatchResult): Long {
        val h = m.groupValues[1].toLongOrNull() ?: 0L
        val min = m.groupValues[2].toLongOrNull() ?: 0L
        val s = m.groupValues[3].toLongOrNull() ?: 0L
        val ms = m.groupValues[4].padEnd(3, '0').take(3).toLongOrNull() ?: 0L
        return h * 3_600_000L + min * 60_000L + s * 1_000L + ms
    }

    /**
     * Reads h:mm:ss.cc, where the fraction is in hundredths. For example, "0:01:02.50" gives
     * 62500, and ".5" is padded to 50, giving 500 ms. A wrong number of ':' parts or a non-numeric
     * part yields -1, which the caller uses to skip the line.
     */
    private fun parseAssTime(value: String): Long {
        val v = value.trim()
        if (v.isEmpty()) return -1L
        return runCatching {
            val parts = v.split(':')
            if (parts.size != 3) return@runCatching -1L
            val h = parts[0].toLong()
            val min = parts[1].toLong()
            val secParts = parts[2].split('.')
            val s = secParts[0].toLong()
            val cs = if (secParts.size > 1) secParts[1].padEnd(2, '0').take(2).toLongOrNull() ?: 0L else 0L
            h * 3_600_000L + min * 60_000L + s * 1_000L + cs * 10L
        }.getOrDefault(-1L)
    }

    // ASS 对白文本清洗
    private fun cleanAssText(s: String): String =
        s.replace(Regex("\\{[^}]*}"), "")
            .replace("\\N", " ")
            .replace("\\n", " ")
            .trim()

    // SRT/VTT 行内标签清洗
    private fun stripSubTags(s: String): String =
        s.replace(Regex("<[^>]*>"), "")

    // --- TTML 歌词解析 ---
    //   - 时间：begin/end 支持时钟格式、秒数、帧与 tick
    //   - 翻译：text 元素按 for 属性关联行 key，作为 LyricLine.translation
    //   - role：translation 行作为翻译，roman/transliteration/pinyin 行作为音译
    fun parseTtml(xml: String): List<LyricLine> {
        // A byte-order mark, a reversed one and a leading zero-width space are each removed once,
        // in that order.
        val doc = xml.removePrefix("\uFEFF").removePrefix("\uFFFE").removePrefix("\u200B")
        // The root tt tag supplies frameRate (default 30) and tickRate (default 1000), which every
        // time conversion in this parse uses.
        val rootTag = readRootTag(doc)
        val frameRate = readRate(rootTag, "frameRate", 30.0)
        val tickRate = readRate(rootTag, "tickRate", 1000.0)

        // iTunes 翻译：key -> 译文
        // 支持任意命名空间前缀的 text 元素
        val itunesRegex = Regex(
            "<(?:\\w+:)?text\\b[^>]*?for\\s*=\\s*[\"']([^\"']*)[\"'][^>]*>(.*?)</(?:\\w+:)?text>",
            RegexOption.DOT_MATCHES_ALL
        )
        // Maps each "for" key to its translation text. A repeated key keeps the last text found.
        val itunesTranslations = mutableMapOf<String, String>()
        itunesRegex.findAll(doc).forEach { m ->
            val key = m.groupValues[1]
            val text = stripTags(m.groupValues[2]).trim()
            if (key.isNotBlank() && text.isNotBlank()) {
                itunesTranslations[key] = text
            }
        }

        // Maps agent ids to singer numbers, used for the singer and isDuet fields.
        val agentMap = parseTtmlAgents(doc)

        // 收集每个行元素的时间、key、role、文本与逐词（若有）
        val pBlocks = mutableListOf<PLine>()
        // Each pass finds the next p opening tag from the cursor, locates its matching close and
        // resumes after it. A p nested inside another p is therefore read as part of the outer
        // line, not as a separate line.
        var cursor = 0
        while (cursor < doc.length) {
            // The word boundary in findTagStart keeps "<p" from matching longer names such as
            // "<param".
            val startIdx = findTagStart(doc, "p", cursor) ?: break
            val openEnd = doc.indexOf('>', startIdx)
            if (openEnd < 0) break
            val openTag = doc.substring(startIdx + 1, openEnd).trim()
            // A missing begin or end attribute becomes 0.
            val begin = parseAttrTime(openTag, "begin", frameRate, tickRate)
            val end = parseAttrTime(openTag, "end", frameRate, tickRate)
            val key = parseKey(openTag)
            val role = resolveRole(openTag)
            val lang = parseAttr(openTag, "xml:lang") ?: parseAttr(openTag, "lang")
            val agentId = parseAttr(openTag, "ttm:agent") ?: parseAttr(openTag, "agent")
            // The singer is 0 when there is no agent, the agent is unknown, or the agent is not a
            // person or character.
            val singer = agentId?.let { agentMap[it] } ?: 0

            val closeIdx = findClosingTag(doc, "p", openEnd)
            // A p with no matching close is skipped past its opening tag and scanning continues.
            if (closeIdx < 0) {
                cursor = openEnd + 1
                continue
            }
            val inner = doc.substring(openEnd + 1, closeIdx)
            val (lineText, words) = parsePContent(inner, frameRate, tickRate)
            if (lineText.isNotBlank()) {
                // Words without an end time are completed using the line's end.
                val fixedWords = fillWordEnds(words, end)
                pBlocks.add(PLine(begin, end, role, lang, key, lineText, fixedWords, singer))
            }
            // closeIdx points just after the closing tag.
            cursor = closeIdx
        }

        // 未找到行元素时兜底解析 div/span 容器
        if (pBlocks.isEmpty()) {
            // The div/span fallback runs only when no p element produced text.
            pBlocks += parseContainerLines(doc, frameRate, tickRate, agentMap)
        }
        if (pBlocks.isEmpty()) return emptyList()

        // 有 iTunes 翻译时按 key 取译文，否则按 role 合并翻译与音译
        val result = if (itunesTranslations.isNotEmpty()) {
            // In this branch, translation-role and romanization-role rows do not appear as lines
            // of their own. Each main line takes its translation from the iTunes map by key, and
            // its transliteration from the first roman-role line that shares the key but has
            // different text.
            pBlocks.filter { !isTranslationRole(it.role) && !isRomanRole(it.role) }.map { l ->
                val itunesTr = l.key?.let { itunesTranslations[it] } ?: ""
                val romanSibling = pBlocks.firstOrNull {
                    it.key == l.key && isRomanRole(it.role) && it.text != l.text
                }
                LyricLine(
                    timestamp = l.begin,
                    text = l.text,
                    words = l.words,
                    translation = itunesTr,
                    transliteration = romanSibling?.text ?: "",
                    endMs = l.end,
                    sourceLang = l.lang ?: "",
                    isBackground = isBackgroundRole(l.role),
                    isDuet = isDuetRole(l.role) || l.singer != 0,
                    singer = l.singer
                )
            }.sortedBy { it.timestamp }
        } else {
            mergeTtmlTranslations(pBlocks)
        }

        // 记录翻译命中情况
        val trCount = result.count { it.translation.isNotBlank() }
        val sample = result.filter { it.translation.isNotBlank() }.take(3)
            .joinToString(" | ") { "${it.text}=${it.translation}" }
        AppLog.i(
            "LyricParser",
            "TTML 行数=${pBlocks.size} 译文=${itunesTranslations.size} 命中=${trCount} 示例=[${sample}]"
        )
        return result
    }

    // 翻译合并：先按 key 分组合并，剩余行按时间接近（<500ms）分组合并
    private fun mergeTtmlTranslations(all: List<PLine>): List<LyricLine> {
        // Only lines with a non-blank key are grouped, and each key group becomes exactly one
        // LyricLine.
        val byKey = all.filter { !it.key.isNullOrBlank() }.groupBy { it.key!! }
        // The set compares PLines by reference rather than data-class equality, so only the very
        // objects placed in a group count as used.
        val consumed = java.util.Collections.newSetFromMap<PLine>(java.util.IdentityHashMap())
        val merged = mutableListOf<LyricLine>()
        byKey.forEach { (_, group) ->
            val sorted = group.sortedBy { it.begin }
            // The main line is the earliest line with neither a translation nor a roman role, or
            // the earliest line if none qualifies. The translation is the first translation-role
            // line, or failing that any other non-roman line. This way an untagged second line
            // with the same key still becomes the translation.
            val main = sorted.firstOrNull { !isTranslationRole(it.role) && !isRomanRole(it.role) } ?: sorted.first()
            val trans = sorted.firstOrNull { it !== main && isTranslationRole(it.role) }?.text
                ?: sorted.firstOrNull { it !== main && !isRomanRole(it.role) }?.text ?: ""
            val roman = sorted.firstOrNull { it !== main && isRomanRole(it.role) }?.text ?: ""
            merged.add(
                LyricLine(
                    timestamp = main.begin,
                    text = main.text,
                    words = main.words,
                    translation = trans,
                    transliteration = roman,
                    endMs = main.end,
                    sourceLang = main.lang ?: "",
                    isBackground = isBackgroundRole(main.role),
                    isDuet = isDuetRole(main.role) || main.singer != 0,
                    singer = main.singer
                )
            )
            consumed.addAll(sorted)
        }
        // What remains is the lines without a key, in begin order.
        val leftovers = all.filter { it !in consumed }.sortedBy { it.begin }
        // 剩余无 key 的行尝试按时间临近合并
        var i = 0
        while (i < leftovers.size) {
            val base = leftovers[i]
            val effective = mutableListOf<PLine>()
            var j = i
            // The window is anchored on the first line of each group. For example, begins of 1000,
            // 1300 and 1600 give a group of 1000 and 1300, since 300 is under 500, and 1600 starts
            // a new group. j starts at i, so every group holds at least its base line.
            while (j < leftovers.size && (abs(leftovers[j].begin - base.begin) < 500)) {
                effective += leftovers[j]; j++
            }
            merged += mergeGroup(effective)
            i = j
        }
        // Keyed groups and time groups are sorted together so the output is in time order.
        return merged.sortedBy { it.timestamp }
    }

    /**
     * Picks the main line, translation and transliteration the same way as the keyed branch above.
     * The list must not be empty, because sorted.first() is the fallback.
     */
    private fun mergeGroup(sorted: List<PLine>): LyricLine {
        val main = sorted.firstOrNull { !isTranslationRole(it.role) && !isRomanRole(it.role) } ?: sorted.first()
        val trans = sorted.firstOrNull { it !== main && isTranslationRole(it.role) }?.text
            ?: sorted.firstOrNull { it !== main && !isRomanRole(it.role) }?.text ?: ""
        val roman = sorted.firstOrNull { it !== main && isRomanRole(it.role) }?.text ?: ""
        return LyricLine(
            timestamp = main.begin, text = main.text, words = main.words,
            translation = trans, transliteration = roman, endMs = main.end, sourceLang = main.lang ?: "",
            isBackground = isBackgroundRole(main.role),
            isDuet = isDuetRole(main.role) || main.singer != 0,
            singer = main.singer
        )
    }

    // --- TTML 辅助模型 ---

    /** 歌词解析的中间行结构：时间范围、角色、语言、分组键、文本与逐字内容。 */
    private data class PLine(
        val begin: Long,
        val end: Long,
        val role: String?,
        val lang: String?,
        val key: String?,
        val text: String,
        val words: List<LyricWord>,
        val singer: Int = 0
    )

    // 解析行元素内容：提取 <span> 逐词，得到行文本与逐词
    private fun parsePContent(content: String, frameRate: Double, tickRate: Double): Pair<String, List<LyricWord>> {
        /**
         * Group 1 holds the span attributes and group 2 its inner content. Any namespace prefix is
         * accepted on both tags.
         */
        val spanRegex = Regex("<(?:\\w+:)?span\\b([^>]*)>([\\s\\S]*?)</(?:\\w+:)?span>")
        val spans = spanRegex.findAll(content).toList()
        /**
         * Without spans, the whole content becomes one line with collapsed whitespace and no
         * words.
         */
        if (spans.isEmpty()) {
            val plain = normalizeSpace(stripTags(content))
            return plain to emptyList()
        }
        val words = mutableListOf<LyricWord>()
        val text = StringBuilder()
        /**
         * lastEnd marks the index just past the previous span, so the text between spans can be
         * handed to appendGap.
         */
        var lastEnd = 0
        spans.forEach { s ->
            val sBegin = parseAttrTime(s.groupValues[1], "begin", frameRate, tickRate)
            val sEnd = parseAttrTime(s.groupValues[1], "end", frameRate, tickRate)
            // Runs of whitespace become one space and only the start is trimmed. A trailing space
            // inside a span therefore stays in the word and separates it from the next one.
            val wordRaw = normalizeWord(stripTags(s.groupValues[2]))
            // 保留 span 间的文本与空白
            val between = content.substring(lastEnd, s.range.first)
            // Text between spans is inserted before this word and takes this span's begin time.
            appendGap(text, words, stripTags(between), wordRaw, sBegin)
            if (wordRaw.isNotBlank()) {
                text.append(wordRaw)
                // An end that is not after the begin, including a missing end that reads as 0, is
                // stored as -1 so that fillWordEnds supplies a real end later.
                words.add(LyricWord(sBegin, if (sEnd > sBegin) sEnd else -1, wordRaw))
            }
            lastEnd = s.range.last + 1
        }
        /**
         * Text after the last span is kept so the line text stays complete.
         */
        val tail = stripTags(content.substring(lastEnd)).trim()
        if (tail.isNotEmpty()) {
            text.append(tail)
            // 尾部文本作为独立词，时间取最后一个词的开始时间
            val lastT = words.lastOrNull()?.startMs ?: 0L
            words.add(LyricWord(lastT, lastT, tail))
        }
        /**
         * When spans exist but all are blank and there is no gap text, this falls back to the
         * plain-text result.
         */
        if (words.isEmpty()) return normalizeSpace(stripTags(content)) to emptyList()
        return text.toString() to words
    }

    private fun normalizeWord(s: String): String = s.replace(Regex("\\s+"), " ").trimStart()
    private fun normalizeSpace(s: String): String = s.replace(Regex("\\s+"), " ").trim()
    /**
     * Non-blank text between spans becomes its own zero-length word at the next span's begin. Pure
     * whitespace adds a single " " word only when the text so far does not already end in a space.
     * For example, "<span>Hello</span> <span>world</span>" gives "Hello world", with the space
     * word taking world's begin.
     */
    private fun appendGap(text: StringBuilder, words: MutableList<LyricWord>, between: String, next: String, at: Long) {
        val gap = between.trim()
        if (gap.isNotEmpty()) {
            // span 间的非空白文本作为独立词
            text.append(gap)
            words.add(LyricWord(at, at, gap))
        } else if (between.any { it.isWhitespace() } && text.isNotEmpty() && text.last() != ' ' && !next.startsWith(' ')) {
            text.append(' ')
            words.add(LyricWord(at, at, " "))
        }
    }

    // 词的 endMs 缺失时用下一个词 begin、行尾或 +500ms 补齐
    private fun fillWordEnds(words: List<LyricWord>, lineEnd: Long): List<LyricWord> {
        // A missing end takes the next word's start when that is later, then the line end, then
        // start + 500. For example, with words at 1000 and 1500 and a line end of 3000, the first
        // ends at 1500 and the last at 3000. With a line end of 0, the last word ends at 1500 +
        // 500 = 2000.
        if (words.isEmpty()) return words
        return words.mapIndexed { i, w ->
            if (w.endMs == -1L) {
                val nextBegin = words.getOrNull(i + 1)?.startMs
                val end = when {
                    nextBegin != null && nextBegin > w.startMs -> nextBegin
                    lineEnd > w.startMs -> lineEnd
                    else -> w.startMs + 500L
                }
                LyricWord(w.startMs, end, w.text)
            } else w
        }
    }

    // --- TTML 通用工具 ---

    private fun resolveRole(tag: String): String? =
        Regex("(?:\\w+:)?role\\s*=\\s*[\"']([^\"']*)[\"']").find(tag)?.groupValues?.get(1)?.lowercase()
    /**
     * These are substring checks on the lowercased role, so values like "x-translation" or
     * "x-roman" count as well.
     */
    private fun isTranslationRole(role: String?): Boolean =
        role?.contains("translation") == true
    private fun isRomanRole(role: String?): Boolean =
        role?.let { it.contains("roman") || it.contains("transliteration") || it.contains("pinyin") } == true
    private fun isBackgroundRole(role: String?): Boolean =
        role?.contains("background") == true
    private fun isDuetRole(role: String?): Boolean =
        role?.let { it.contains("duet") || it.contains("dual") } == true

    /**
     * The optional prefix lets forms such as itunes:key match too.
     */
    private fun parseKey(tag: String): String? =
        Regex("(?:\\w+:)?key\\s*=\\s*[\"']([^\"']*)[\"']").find(tag)?.groupValues?.get(1)

    /**
     * Only agents of type person or character get a number, starting at 0 in document order
     * because nextMain++ returns the old value. For example, person v1, person v2 and group v3 map
     * to 0, 1 and 0, so only the second person marks lines as duet. Agents without an id are
     * skipped, and a repeated id keeps the later value.
     */
    private fun parseTtmlAgents(xml: String): Map<String, Int> {
        val agentRe = Regex("<(?:\\w+:)?agent\\s+([^>]*)>", RegexOption.IGNORE_CASE)
        val agents = mutableMapOf<String, Int>()
        var nextMain = 0
        agentRe.findAll(xml).forEach { match ->
            val attrs = match.groupValues[1]
            val id = parseAttr(attrs, "xml:id") ?: parseAttr(attrs, "id") ?: return@forEach
            val type = parseAttr(attrs, "type")?.lowercase().orEmpty()
            val singer = if (type == "person" || type == "character") {
                nextMain++
            } else {
                0
            }
            agents[id] = singer
        }
        return agents
    }

    /**
     * The lookbehind stops a name from matching the tail of a longer attribute, so "begin" does
     * not match inside "data-begin". The optional prefix lets "lang" also match "xml:lang" and
     * "agent" match "ttm:agent". The first occurrence wins.
     */
    private fun parseAttr(tag: String, name: String): String? =
        Regex("(?<![\\w:-])(?:\\w+:)?${Regex.escape(name)}\\s*=\\s*[\"']([^\"']*)[\"']").find(tag)?.groupValues?.get(1)

    /**
     * A missing attribute gives 0.
     */
    private fun parseAttrTime(tag: String, name: String, frameRate: Double, tickRate: Double): Long =
        parseAttr(tag, name)?.let { parseTtmlTime(it, frameRate, tickRate) } ?: 0L

    /**
     * A <br> becomes a space so the words on either side stay apart; all other tags are removed.
     */
    private fun stripTags(s: String): String =
        s.replace(Regex("<br\\s*/?>", RegexOption.IGNORE_CASE), " ").replace(Regex("<[^>]+>"), "")

    // 找开始标签位置
    private fun findTagStart(s: String, name: String, from: Int): Int? =
        Regex("<(?:\\w+:)?${Regex.escape(name)}\\b").find(s, from)?.range?.first

    // 找到与开始标签匹配的闭合标签末尾（支持嵌套）
    private fun findClosingTag(s: String, name: String, from: Int): Int {
        // The search starts just after the opening tag with depth 1; each nested opening tag adds
        // one and each close subtracts one. The function returns the index after the close that
        // brings the depth to 0, or -1 if there is none. For example, "<p><p>a</p>b</p>" returns
        // the position after the second close.
        val open = Regex("<(?:\\w+:)?${Regex.escape(name)}\\b")
        val close = Regex("</(?:\\w+:)?${Regex.escape(name)}\\s*>")
        var depth = 1
        var i = from
        while (i < s.length) {
            val o = open.find(s, i)
            val c = close.find(s, i)
            if (o == null && c == null) return -1
            if (o == null) {
                depth--; if (depth == 0) return c!!.range.last + 1
                i = c!!.range.last + 1
            } else if (c == null || o.range.first < c.range.first) {
                depth++; i = o.range.last + 1
            } else {
                depth--; if (depth == 0) return c.range.last + 1
                i = c.range.last + 1
            }
        }
        return -1
    }

    // 读根元素起始标签属性（frameRate / tickRate 等）
    private fun readRootTag(xml: String): String {
        // Returns the text between '<' and '>' of the first tt tag, or an empty string if there is
        // none. For example, <tt ttp:frameRate="25"> yields frameRate 25 through the prefixed
        // attribute match.
        val m = Regex("<(?:\\w+:)?tt\\b").find(xml) ?: return ""
        val end = xml.indexOf('>', m.range.first)
        if (end < 0) return ""
        return xml.substring(m.range.first + 1, end)
    }

    /**
     * A non-numeric or non-positive value falls back to the default.
     */
    private fun readRate(tag: String, name: String, default: Double): Double =
        parseAttr(tag, name)?.toDoubleOrNull()?.takeIf { it > 0 } ?: default

    /**
     * Each word's end is the start of the next word, and the last word gets start + 500. For
     * example, "<00:01.00>Hel<00:01.50>lo" gives Hel at 1000–1500 and lo at 1500–2000. The offset
     * is applied later by shiftedBy in parseLrc.
     */
    private fun parseEnhancedWords(content: String): List<LyricWord> {
        val wordRegex = Regex("<(\\d+):(\\d+)(?:[.:](\\d+))?>([^<]*)")
        val matches = wordRegex.findAll(content).toList()
        if (matches.isEmpty()) return emptyList()
        val words = matches.map { m ->
            val min = m.groupValues[1].toLong()
            val sec = m.groupValues[2].toLong()
            val frac = m.groupValues[3]
            val millis = frac.padEnd(3, '0').take(3).toLongOrNull() ?: 0L
            val startMs = min * 60_000L + sec * 1_000L + millis
            LyricWord(startMs = startMs, endMs = startMs, text = m.groupValues[4])
        }.toMutableList()
        for (i in words.indices) {
            val start = words[i].startMs
            val end = if (i + 1 < words.size) words[i + 1].startMs else start + 500L
            words[i] = LyricWord(start, end, words[i].text)
        }
        return words
    }

    private fun parseParenWords(content: String): List<LyricWord> {
        // Reads "(start,duration[,n])text" up to the next '('. For example, "(1000,300,0)Hi" gives
        // Hi at 1000–1300. A duration of 0 or less falls back to +400, and words with blank text
        // are dropped.
        val matches = Regex("\\(([\\d:.]+),([\\d:.]+)(?:,\\d+)?\\)([^(]*)").findAll(content).toList()
        if (matches.isEmpty()) return emptyList()
        return matches.mapNotNull { m ->
            val start = parseWordTime(m.groupValues[1])
            val duration = parseWordTime(m.groupValues[2])
            val text = m.groupValues[3]
            if (text.isBlank()) null else LyricWord(start, if (duration > 0) start + duration else start + 400, text)
        }
    }

    /**
     * A value containing ':' is read as a clock time with the default rates; otherwise it is whole
     * milliseconds. A value such as "1.5" without ':' fails toLongOrNull and becomes 0.
     */
    private fun parseWordTime(value: String): Long {
        val v = value.trim()
        return when {
            v.isEmpty() -> 0L
            v.contains(':') -> parseTtmlTime(v, 30.0, 1000.0)
            else -> v.toLongOrNull() ?: 0L
        }
    }

    private fun stripEnhancedTags(s: String): String = s.replace(Regex("<\\d+:\\d+(?:[.:]\\d+)?>|\\([\\d:.]+,[\\d:.]+(?:,\\d+)?\\)"), "")

    // 清洗歌词显示文本：
    // - 首个 '(' 之后的内容匹配时，截去括号及其后的部分
    // - 去除增强歌词中残留的词级时间标签
    private fun cleanLyricText(content: String): String {
        // The text is cut at the first '(' only when exactly one paren timing tag and trailing
        // space follow it. For example, "Hi(100,200)" gives "Hi". For "(0,100)A(100,200)B" no cut
        // is made, and stripEnhancedTags then removes both tags, leaving "AB".
        var head = content
        val parenIdx = content.indexOf('(')
        if (parenIdx >= 0) {
            val after = content.substring(parenIdx + 1)
            if (Regex("^[\\d:.]+,[\\d:.]+(?:,\\d+)?\\)\\s*$").containsMatchIn(after)) {
                head = content.substring(0, parenIdx)
            }
        }
        return stripEnhancedTags(head).trim()
    }

    // 时间相差不超过 150ms 的后续行中，第一条文本不同的行作为翻译合并到主行
    private fun mergeTranslations(sorted: List<LyricLine>): List<LyricLine> {
        // With fewer than two lines there is nothing to merge, so the lines are returned
        // unchanged.
        if (sorted.size < 2) return sorted
        val merged = mutableListOf<LyricLine>()
        var i = 0
        while (i < sorted.size) {
            val line = sorted[i]
            var j = i + 1
            var translated = ""
            // The window is anchored on the main line, and every following line within 150 ms is
            // absorbed. Only the first one whose text differs becomes the translation. For
            // example, lines at 1000 "Hello", 1100 "Bonjour" and 1120 "Hallo" give one line,
            // "Hello" with translation "Bonjour", and "Hallo" is dropped.
            while (j < sorted.size && abs(sorted[j].timestamp - line.timestamp) <= 150) {
                if (translated.isEmpty() && sorted[j].text != line.text) {
                    translated = sorted[j].text
                }
                j++
            }
            // Lines without a partner also go through copy and get an empty translation.
            merged.add(line.copy(translation = translated))
            i = j
        }
        return merged
    }

    /**
     * Accepts ticks ("5000t" at tickRate 10000 gives 500), m:s ("1:02.5" gives 62500), h:m:s,
     * h:m:s:frames ("00:00:01:15" at 30 fps gives 1500) or plain seconds with a unit ("2.5s" gives
     * 2500).
     */
    private fun parseTtmlTime(value: String?, frameRate: Double, tickRate: Double): Long {
        if (value.isNullOrBlank()) return 0L
        val v = value.trim()
        // tick 形式
        Regex("^([\\d.]+)t$").find(v)?.let { m ->
            val ticks = m.groupValues[1].toDoubleOrNull() ?: return 0L
            val rate = if (tickRate > 0) tickRate else 1000.0
            return (ticks / rate * 1000.0).toLong()
        }
        // Any parsing failure in the clock or seconds forms yields 0.
        return runCatching {
            val parts = v.split(':')
            when (parts.size) {
                2 -> {
                    val min = parts[0].toLong()
                    val sec = stripTimeUnit(parts[1]).toDouble()
                    min * 60_000L + (sec * 1_000).toLong()
                }
                3 -> {
                    val h = parts[0].toLong(); val min = parts[1].toLong()
                    val sec = stripTimeUnit(parts[2]).toDouble()
                    h * 3_600_000L + min * 60_000L + (sec * 1_000).toLong()
                }
                // 末段为帧数
                4 -> {
                    val h = parts[0].toLong(); val min = parts[1].toLong(); val s = parts[2].toLong()
                    val frames = stripTimeUnit(parts[3]).toDoubleOrNull() ?: 0.0
                    val rate = if (frameRate > 0) frameRate else 30.0
                    h * 3_600_000L + min * 60_000L + s * 1_000L + (frames / rate * 1000).toLong()
                }
                else -> {
                    // 秒数，可带单位后缀
                    val sec = stripTimeUnit(v).toDouble()
                    (sec * 1_000).toLong()
                }
            }
        }.getOrDefault(0L)
    }

    /**
     * Removes trailing letters, such as a unit suffix, before the number is parsed.
     */
    private fun stripTimeUnit(v: String): String {
        var s = v.trim()
        while (s.isNotEmpty() && s.last().isLetter()) {
            s = s.dropLast(1)
        }
        return s
    }

    // 兜底：解析 div/span 直接带 begin/end 的行结构；div 优先于 span
    private fun parseContainerLines(
        xml: String,
        frameRate: Double,
        tickRate: Double,
        agentMap: Map<String, Int> = emptyMap()
    ): List<PLine> {
        // Each pass looks for the next div from the cursor, and for a span only when no div
        // remains. So a later div is taken even if a span comes before it.
        val out = mutableListOf<PLine>()
        val lineTags = listOf("div", "span")
        var cursor = 0
        while (cursor < xml.length) {
            var found = false
            for (name in lineTags) {
                val s = findTagStart(xml, name, cursor) ?: continue
                val openEnd = xml.indexOf('>', s)
                // A div with no '>' falls through to the span search.
                if (openEnd < 0) continue
                val tag = xml.substring(s + 1, openEnd).trim()
                // An element without a begin attribute is passed over by its opening tag only, so
                // its children are scanned on later passes.
                if (!Regex("(?:\\w+:)?begin\\s*=").containsMatchIn(tag)) {
                    cursor = openEnd + 1
                } else {
                    val begin = parseAttrTime(tag, "begin", frameRate, tickRate)
                    val end = parseAttrTime(tag, "end", frameRate, tickRate)
                    val key = parseKey(tag); val role = resolveRole(tag)
                    val lang = parseAttr(tag, "xml:lang") ?: parseAttr(tag, "lang")
                    val agentId = parseAttr(tag, "ttm:agent") ?: parseAttr(tag, "agent")
                    val singer = agentId?.let { agentMap[it] } ?: 0
                    val close = findClosingTag(xml, name, openEnd)
                    var text: String; var words: List<LyricWord>
                    if (close >= 0) {
                        val inner = xml.substring(openEnd + 1, close)
                        val parsed = parsePContent(inner, frameRate, tickRate)
                        text = parsed.first; words = fillWordEnds(parsed.second, end)
                        // Resuming after the matching close keeps spans inside a timed div from
                        // being emitted again as lines of their own.
                        cursor = close
                    } else { text = ""; words = emptyList(); cursor = openEnd + 1 }
                    if (text.isNotBlank()) {
                        out.add(PLine(begin, end, role, lang, key, text, words, singer))
                    }
                }
                found = true
                break
            }
            // Stops when neither a div nor a span remains after the cursor.
            if (!found) return out
        }
        return out
    }

    // [offset:N] 同样作用于逐词时间
    private fun List<LyricWord>.shiftedBy(ms: Long): List<LyricWord> =
        map { it.copy(startMs = it.startMs + ms, endMs = it.endMs + ms) }
}
