/*
 * Checks LyricParser.parseAuto, which chooses the format from the text alone, with one small
 * sample per case: LRC, enhanced LRC, yrc, SRT, WebVTT, ASS and TTML, plus LyricLine.splitWords.
 * The helpers turn lines into pairs or triples, so each assertion looks only at the fields it
 * names.
 */
package com.example.myapp.data

import com.example.myapp.data.LyricParser.parseAuto
import com.example.myapp.model.LyricLine
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class LyricParserTest {

    private fun List<LyricLine>.times() = map { it.timestamp to it.text }
    private fun LyricLine.w() = words.map { Triple(it.startMs, it.endMs, it.text) }

    @Test
    fun lrcFormats() {
        // The offset of -200 is added to every stamp. The line with two stamps becomes two
        // separate lines, at 3300 and 9800, in time order. The ti tag gives no line, and the
        // second line at 5000 becomes the first one's translation.
        val lrc = parseAuto(
            "[ti:歌名]\n[offset:-200]\n[00:01.00]第一行\n[00:03.50][00:10.00]重复行\n[00:05.00]Hello\n[00:05.00]你好\n"
        )
        assertEquals(listOf(800L to "第一行", 3300L to "重复行", 4800L to "Hello", 9800L to "重复行"), lrc.times())
        assertEquals(listOf("", "", "你好", ""), lrc.map { it.translation })

        // 偏移同样作用于逐字时间
        val enhanced = parseAuto("[offset:100]\n[00:01.00]<00:01.00>Hel<00:01.50>lo").single()
        assertEquals(1100L to "Hello", enhanced.timestamp to enhanced.text)
        // The last word has no closing stamp, so it is expected to end 500 ms after its start, at
        // 2100.
        assertEquals(listOf(Triple(1100L, 1600L, "Hel"), Triple(1600L, 2100L, "lo")), enhanced.w())

        // The bracket holds the line's start and duration, and each parenthesis holds a word's
        // start and duration, so lo runs from 2500 to 3500 before the -100 offset.
        val yrc = parseAuto("[offset:-100]\n[2000,1500](2000,500,0)Hel(2500,1000,0)lo").single()
        assertEquals(1900L to "Hello", yrc.timestamp to yrc.text)
        assertEquals(listOf(Triple(1900L, 2400L, "Hel"), Triple(2400L, 3400L, "lo")), yrc.w())

        // Parenthesised text stays text. A stamp with no fraction reads as 3000 ms, and one with
        // three fraction digits reads as 4123 ms.
        val plain = parseAuto("[00:02.00]Hello (live)\n[00:03]Three\n[00:04.123]Four").map { it.timestamp to it.text }
        assertEquals(listOf(2000L to "Hello (live)", 3000L to "Three", 4123L to "Four"), plain)
    }

    @Test
    fun subtitleFormats() {
        // Cue numbers and blank lines are dropped, the italic tag is stripped, and a two-line cue
        // keeps its newline.
        val srt = parseAuto("1\n00:00:01,000 --> 00:00:03,000\n<i>Hello</i>\nworld\n\n2\n00:00:04,500 --> 00:00:05,000\nBye\n")
        assertEquals(listOf(1000L to "Hello\nworld", 4500L to "Bye"), srt.times())

        // Hours may be left out, and 01:00:02.000 is 3600000 + 2000 = 3602000 ms.
        val vtt = parseAuto("WEBVTT\n\n00:01.000 --> 00:03.000\nHello\n\n01:00:02.000 --> 01:00:03.000\nLate\n")
        assertEquals(listOf(1000L to "Hello", 3_602_000L to "Late"), vtt.times())

        // Stamps count centiseconds, so 1.50 s is 1500 ms. The brace block is removed, both \N and
        // \n become spaces, and commas inside Text stay because it is the last Format field.
        val ass = parseAuto(
            "[Events]\nFormat: Layer, Start, End, Style, Name, MarginL, MarginR, MarginV, Effect, Text\n" +
                "Dialogue: 0,0:00:01.50,0:00:03.00,Default,,0,0,0,,{\\b1}Hello\\Nworld\n" +
                "Dialogue: 0,1:00:00.00,1:00:01.00,Default,,0,0,0,,a\\nb, c\n"
        )
        assertEquals(listOf(1500L to "Hello world", 3_600_000L to "a b, c"), ass.times())
    }

    @Test
    fun ttmlWithItunesTranslation() {
        // The x-roman p that shares key L1 becomes line one's transliteration rather than a line
        // of its own. 00:00:04:05 at 25 frames per second is 4000 + 5 × 40 = 4200 ms, and 50000t
        // at 10000 ticks per second is 5000 ms.
        val lines = parseAuto(
            "\uFEFF<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n" +
                "<tt xmlns=\"http://www.w3.org/ns/ttml\" ttp:frameRate=\"25\" ttp:tickRate=\"10000\">\n" +
                "<head><metadata><iTunesMetadata><translations><translation xml:lang=\"zh\">" +
                "<text for=\"L1\">你好</text></translation></translations></iTunesMetadata></metadata></head>\n" +
                "<body><div>\n" +
                "<p begin=\"00:01.000\" end=\"00:03.000\" itunes:key=\"L1\" ttm:agent=\"v1\">\n" +
                "<span begin=\"00:01.000\" end=\"00:02.000\">Hello</span> " +
                "<span begin=\"00:02.000\" end=\"00:03.000\">world</span>\n</p>\n" +
                "<p begin=\"00:01.000\" end=\"00:03.000\" itunes:key=\"L1\" ttm:role=\"x-roman\">heh-loh</p>\n" +
                "<p begin=\"00:00:04:05\" end=\"50000t\" itunes:key=\"L2\">Frames<br/>and ticks</p>\n" +
                "<p begin=\"6.5s\" end=\"0:00:07.25\">Seconds</p>\n" +
                "</div></body></tt>"
        )
        assertEquals(listOf(1000L to "Hello world", 4200L to "Frames and ticks", 6500L to "Seconds"), lines.times())
        assertEquals(listOf(3000L, 5000L, 7250L), lines.map { it.endMs })
        assertEquals(listOf("你好", "", ""), lines.map { it.translation })
        assertEquals(listOf("heh-loh", "", ""), lines.map { it.transliteration })
        // The space between the spans is kept as a zero-length word.
        assertEquals(
            listOf(Triple(1000L, 2000L, "Hello"), Triple(2000L, 2000L, " "), Triple(2000L, 3000L, "world")),
            lines[0].w()
        )

        // 没有 <p> 时按 div/span 兜底
        val fallback = parseAuto("<tt><body><div><span begin=\"1s\" end=\"2s\">Only</span></div></body></tt>")
        assertEquals(listOf(1000L to "Only"), fallback.times())
    }

    @Test
    fun ttmlRolesAndAgents() {
        fun doc(agents: String, body: String) =
            "<tt><head><metadata>$agents</metadata></head><body><div>$body</div></body></tt>"
        // The x-translation p at the same time and the x-roman p 100 ms later both attach to
        // Hello. The x-background p stays a line of its own.
        val solo = parseAuto(
            doc(
                "<ttm:agent type=\"person\" xml:id=\"v1\"/>",
                "<p begin=\"1s\" end=\"2s\" ttm:agent=\"v1\">Hello</p>" +
                    "<p begin=\"1s\" end=\"2s\" ttm:role=\"x-translation\">你好</p>" +
                    "<p begin=\"1.1s\" end=\"2s\" ttm:role=\"x-roman\">ni hao</p>" +
                    "<p begin=\"3s\" end=\"4s\" ttm:agent=\"v1\" ttm:role=\"x-background\">ooh</p>"
            )
        )
        assertEquals(listOf(1000L to "Hello", 3000L to "ooh"), solo.times())
        assertEquals("你好" to "ni hao", solo[0].translation to solo[0].transliteration)
        assertEquals(listOf(false, true), solo.map { it.isBackground })
        // With only one declared agent, no line is a duet and every singer is 0.
        assertEquals(listOf(false, false), solo.map { it.isDuet })
        assertEquals(listOf(0, 0), solo.map { it.singer })

        // 只有音译、没有译文的行组（按时间与按 key）：音译不当作译文
        val romanOnly = parseAuto(
            doc(
                "",
                "<p begin=\"5s\" end=\"6s\">Main</p><p begin=\"5.1s\" end=\"6s\" ttm:role=\"x-roman\">mein</p>" +
                    "<p begin=\"7s\" end=\"8s\" itunes:key=\"K\">Keyed</p><p begin=\"7s\" end=\"8s\" itunes:key=\"K\" ttm:role=\"x-roman\">kiid</p>"
            )
        )
        assertEquals(listOf(5000L to "Main", 7000L to "Keyed"), romanOnly.times())
        assertEquals(listOf("" to "mein", "" to "kiid"), romanOnly.map { it.translation to it.transliteration })

        // Singers follow agent order, v1 as 0 and v2 as 1, and only the v2 line is expected to be
        // a duet line.
        val duet = parseAuto(
            doc(
                "<ttm:agent type=\"person\" xml:id=\"v1\"/><ttm:agent type=\"person\" xml:id=\"v2\"/>",
                "<p begin=\"1s\" end=\"2s\" ttm:agent=\"v1\">A</p><p begin=\"3s\" end=\"4s\" ttm:agent=\"v2\">B</p>"
            )
        )
        assertEquals(listOf(0 to false, 1 to true), duet.map { it.singer to it.isDuet })
    }

    @Test
    fun splitWords() {
        // The double space makes no empty word, and the 3000 ms is shared evenly, 1000 per word.
        assertEquals(
            listOf(Triple(0L, 1000L, "Hello"), Triple(1000L, 2000L, "big"), Triple(2000L, 3000L, "world")),
            LyricLine(0, "Hello  big world").splitWords(0, 3000).map { Triple(it.startMs, it.endMs, it.text) }
        )
        // Text without spaces splits into single characters.
        assertEquals(listOf("你", "好"), LyricLine(0, "你好").splitWords(0, 1000).map { it.text })
    }
}
