/*
 * PLACEHOLDER, not app code: the backup notifications' intents name MainActivity, which the lead
 * writes in MainActivity.kt. Delete this file when that class lands. The start reads
 * AutoBackup.EXTRA_OPEN_BACKUP (true) to open the backup screen.
 */
package com.example

import androidx.activity.ComponentActivity

class MainActivity : ComponentActivity()
