/*
 * Shows a backup screen with a way back to the dashboard, the manual backup panel and a CSV report
 * export. Export runs in a fixed order: the export button only raises a confirmation dialog, and
 * confirming launches the system create-document picker with a default file name. When the picker
 * returns a location, a coroutine builds the CSV from the view model, writes it there and puts a
 * result message into notice, which is shown under the export button. The notice and dialog flag
 * are remembered local state, so they reset when the screen leaves composition.
 */
package com.example.ui.screens

import android.net.Uri
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import com.example.ManualBackupPanel
import com.example.data.local.BackupFileHelper
import com.example.ui.viewmodel.AppScreen
import com.example.ui.viewmodel.QestliViewModel
import kotlinx.coroutines.launch

/**
 * Backup screen: the manual backup panel and CSV report export through the system
 * document picker.
 */
@Composable
fun BackupScreen(
    viewModel: QestliViewModel,
    modifier: Modifier = Modifier,
) {
    // Captured during composition because the picker callback needs a Context to write to the
    // returned Uri.
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    // Starts empty, so the notice text shows nothing until the first export attempt; each attempt
    // replaces it.
    var notice by remember { mutableStateOf("") }
    var showDialog by remember { mutableStateOf(false) }

    // The picker offers to create a new text/csv document, and the callback gets null when the
    // user cancels, so nothing is written or reported.
    val csvContract = ActivityResultContracts.CreateDocument("text/csv")
    val csvLauncher =
        rememberLauncherForActivityResult(csvContract) { uri: Uri? ->
            if (uri != null) {
                // Runs in the composition-bound scope, so an unfinished export is cancelled if the
                // screen leaves composition.
                scope.launch {
                    notice =
                        try {
                            val csv = viewModel.generateContractsCsv()
                            if (BackupFileHelper.writeTextToUri(context, uri, csv)) {
                                "تم تصدير التقرير"
                            } else {
                                "تعذر حفظ التقرير"
                            }
                        } catch (e: Exception) {
                            "تعذر تجهيز التقرير"
                        }
                }
            }
        }
    Column(
        modifier =
        modifier
            .fillMaxSize()
            .verticalScroll(rememberScrollState())
            .padding(16.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp),
        horizontalAlignment = Alignment.Start,
    ) {
        TextButton(onClick = { viewModel.navigateTo(AppScreen.DASHBOARD) }) {
            Text("رجوع للرئيسية")
        }
        Text(
            text = "النسخ الاحتياطي",
            style = MaterialTheme.typography.headlineSmall,
        )
        ManualBackupPanel(viewModel)
        HorizontalDivider()
        Text(text = "تصدير", style = MaterialTheme.typography.titleMedium)
        OutlinedButton(
            onClick = {
                showDialog = true
            },
        ) {
            Text("تصدير تقرير العقود (CSV)")
        }
        Text(text = notice)
    }

    // Confirming closes the dialog before launching the picker, while dismissing or cancelling
    // only clears the flag and starts no export.
    if (showDialog) {
        AlertDialog(
            onDismissRequest = { showDialog = false },
            confirmButton = {
                Button(onClick = {
                    showDialog = false
                    csvLauncher.launch(BackupFileHelper.defaultCsvFilename())
                }) {
                    Text("اختيار مكان الحفظ")
                }
            },
            dismissButton = {
                TextButton(onClick = { showDialog = false }) {
                    Text("إلغاء")
                }
            },
            title = {
                Text("تصدير تقرير العقود")
            },
            text = {
                Text("هيتحفظ ملف CSV فيه كل العقود: العميل والمنتج والمدفوع والمتبقي وحالة كل عقد. الملف مش نسخة احتياطية ومينفعش يتسترجع.")
            },
        )
    }
}
