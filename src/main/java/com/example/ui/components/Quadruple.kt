/*
 * Four values held together, destructured like Pair and Triple (StatusBadge picks container
 * color, content color, label and icon with it).
 */
package com.example.ui.components

data class Quadruple<out A, out B, out C, out D>(
    val first: A,
    val second: B,
    val third: C,
    val fourth: D
)
