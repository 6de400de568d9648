package com.solvodex.nightlight.mode.model

/**
 * One colour temperature preset of MainActivity's list: its two images and its kelvin.
 */
class SettingItem(val normalRes: Int, val pressedRes: Int, val kelvin: Int, id: Int)
