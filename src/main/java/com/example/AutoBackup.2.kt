/*
 * Renders a settings block for daily automatic backup: a switch, a folder button and a status
 * line. Compose state is seeded from AutoBackup, and every change is written to AutoBackup before
 * that state is updated. Turning backup on goes through the system folder picker whenever no
 * folder is stored or its permission is gone, so backup is enabled only once a usable folder
 * exists.
 */
package com.example

import android.content.Intent
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import java.text.DateFormat
import java.util.Date

@Composable
fun AutoBackupControls() {
    val ctx = LocalContext.current
    // Seeded once when the composable enters composition; later changes made elsewhere in
    // AutoBackup are not reflected here.
    var enabled by remember { mutableStateOf(AutoBackup.enabled(ctx)) }
    var folder by remember { mutableStateOf(AutoBackup.folderLabel(ctx)) }
    var info by remember { mutableStateOf("") }

    // A cancelled picker delivers null and leaves every setting unchanged, so the switch stays
    // off.
    val picker = rememberLauncherForActivityResult(ActivityResultContracts.OpenDocumentTree()) { uri ->
        if (uri == null) return@rememberLauncherForActivityResult
        val flags = Intent.FLAG_GRANT_READ_URI_PERMISSION or Intent.FLAG_GRANT_WRITE_URI_PERMISSION
        // Persisting the grant keeps the folder usable across restarts; a failure is swallowed, so
        // the folder is still saved and the permission check below picks the message.
        runCatching { ctx.contentResolver.takePersistableUriPermission(uri, flags) }
        AutoBackup.setFolder(ctx, uri)
        AutoBackup.setEnabled(ctx, true)
        folder = AutoBackup.folderLabel(ctx)
        enabled = true
        info = if (AutoBackup.hasFolderPermission(ctx)) "النسخ التلقائي شغال." else "اختار الفولدر تاني لما تقدر."
    }

    // Read on each recomposition rather than held in state, so these refresh only when something
    // else recomposes.
    val last = AutoBackup.lastRun(ctx)
    val lastResult = AutoBackup.lastResult(ctx)

    Column(
        modifier = Modifier.fillMaxWidth(),
        verticalArrangement = Arrangement.spacedBy(8.dp),
        horizontalAlignment = Alignment.Start
    ) {
        Row(
            modifier = Modifier.fillMaxWidth(),
            verticalAlignment = Alignment.Top,
            horizontalArrangement = Arrangement.SpaceBetween
        ) {
            Text(
                text = "نسخ تلقائي يوميًا",
                style = MaterialTheme.typography.titleMedium,
                modifier = Modifier.weight(1f)
            )

            Switch(
                checked = enabled,
                onCheckedChange = { on ->
                    info = ""
                    if (!on) {
                        enabled = false
                        AutoBackup.setEnabled(ctx, false)
                    } else {
                        // A missing folder and a lost permission both open the picker; enabling
                        // then happens in the picker callback, not here.
                        if (folder == null) {
                            picker.launch(null)
                        } else if (!AutoBackup.hasFolderPermission(ctx)) {
                            picker.launch(null)
                        } else {
                            enabled = true
                            AutoBackup.setEnabled(ctx, true)
                            info = "النسخ التلقائي شغال."
                        }
                    }
                }
            )
        }

        // Changing the folder also enables backup, through the picker callback.
        OutlinedButton(onClick = { picker.launch(null) }) {
            Text(
                text = if (folder == null) "اختيار فولدر النسخ" else "تغيير الفولدر: $folder"
            )
        }

        // A stored result text wins, then the last-run time when it is positive (zero means no
        // recorded run), then a schedule hint if a folder is set, else the setup hint.
        val line = when {
            lastResult.isNotEmpty() -> lastResult
            last > 0L -> {
                val fmt = DateFormat.getDateTimeInstance().format(Date(last))
                "آخر نسخة تلقائية: $fmt"
            }
            folder != null -> "بيتحفظ كل يوم حوالي ١٢:١٥ بالليل."
            else -> "اختار فولدر مرة واحدة، والنسخة بتتحفظ كل يوم لوحدها."
        }
        Text(text = line, style = MaterialTheme.typography.bodySmall)

        // Hidden while empty.
        if (info.isNotEmpty()) {
            Text(text = info, style = MaterialTheme.typography.bodySmall)
        }
    }
}
