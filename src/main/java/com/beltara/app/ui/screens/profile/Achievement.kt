package com.beltara.app.ui.screens.profile

/**
 * File-private at top level, so only code in this file can build or read these; equality compares
 * all four fields.
 */
private data class Achievement(val emoji: String, val name: String, val desc: String, val unlocked: Boolean)
