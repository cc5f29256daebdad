package com.example.myapp.util

/** 流体光效调节项。 */
data class FlowSettings(
    /** 流体模糊力度：0.5 更清透，1.0 默认，1.5 更糊。 */
    val blurRadius: Float = 1f,
    /** 流体流速：慢 ↔ 快。 */
    val flowSpeed: Float = 1f,
)
