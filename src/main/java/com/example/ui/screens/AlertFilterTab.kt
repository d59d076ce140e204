package com.example.ui.screens

/** Alert filter tabs. */
internal enum class AlertFilterTab { ALL, OVERDUE, APPROACHING }
