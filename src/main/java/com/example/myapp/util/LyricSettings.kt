package com.example.myapp.util

/** 歌词显示调节项。 */
data class LyricSettings(
    /** 歌词字体大小倍率（0.8 小 ↔ 1.3 大）。 */
    val lyricSize: Float = 1.0f,
    /** 行模糊开关。 */
    val blurEnabled: Boolean = true,
    /** 模糊强度 1~3。 */
    val blurStrength: Int = 1,
    /** 逐字歌词开关。 */
    val wordByWord: Boolean = true,
    /** 是否展开翻译行。 */
    val showTranslation: Boolean = true,
    /** 翻译字号倍率（0.8 ~ 1.3）。 */
    val translationSize: Float = 1.0f,
    /** 歌词整体上下偏移（-8 ~ 8）。 */
    val verticalPadding: Float = 0f,
)
