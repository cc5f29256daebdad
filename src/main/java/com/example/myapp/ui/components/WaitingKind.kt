/*
 * Two waiting row kinds, Intro and Interlude, used by WheelRow.Waiting.
 */
package com.example.myapp.ui.components

internal enum class WaitingKind { Intro, Interlude }
