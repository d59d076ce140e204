/*
 * Hands an already-rendered PDF file to the Android print framework. Layout measures nothing and
 * reports a document with an unknown page count. Write streams the whole file to the destination
 * descriptor, so requested page ranges and changed print attributes have no effect on the output.
 * Each callback checks cancellation first and reports exactly one outcome.
 */
package com.example.data.local

import android.os.Bundle
import android.os.CancellationSignal
import android.os.ParcelFileDescriptor
import android.print.PageRange
import android.print.PrintAttributes
import android.print.PrintDocumentAdapter
import android.print.PrintDocumentInfo
import java.io.File
import java.io.FileOutputStream

/**
 * [PrintDocumentAdapter] that copies an existing PDF file's bytes directly to the
 * print destination file descriptor.
 */
class PrintPdfAdapter(
    private val jobName: String,
    private val pdfFile: File
) : PrintDocumentAdapter() {

    override fun onLayout(
        oldAttributes: PrintAttributes?,
        newAttributes: PrintAttributes?,
        cancellationSignal: CancellationSignal?,
        callback: LayoutResultCallback,
        extras: Bundle?
    ) {
        if (cancellationSignal?.isCanceled == true) {
            callback.onLayoutCancelled()
            return
        }
        // The page count is reported as unknown because the PDF is never parsed here.
        val info = PrintDocumentInfo.Builder(jobName)
            .setContentType(PrintDocumentInfo.CONTENT_TYPE_DOCUMENT)
            .setPageCount(PrintDocumentInfo.PAGE_COUNT_UNKNOWN)
            .build()
        // Passing true reports the layout as changed on every call, including when the attributes
        // are the same as before.
        callback.onLayoutFinished(info, true)
    }

    override fun onWrite(
        pages: Array<out PageRange>?,
        destination: ParcelFileDescriptor?,
        cancellationSignal: CancellationSignal?,
        callback: WriteResultCallback
    ) {
        if (cancellationSignal?.isCanceled == true) {
            callback.onWriteCancelled()
            return
        }
        // A missing destination descriptor is reported as a write failure with a fixed message
        // rather than an exception.
        val destFd = destination?.fileDescriptor
        if (destFd == null) {
            callback.onWriteFailed("تعذر فتح ملف الطباعة")
            return
        }
        try {
            // Both streams are closed by use even if copying throws. The copy moves the file's
            // bytes unchanged.
            pdfFile.inputStream().use { input ->
                FileOutputStream(destFd).use { output ->
                    input.copyTo(output)
                    output.flush()
                }
            }
            // ALL_PAGES is reported whatever ranges were requested, because the full file was
            // always written.
            callback.onWriteFinished(arrayOf(PageRange.ALL_PAGES))
        } catch (e: Exception) {
            // Any read or write error, including a missing pdfFile, is passed on as the
            // exception's message, which can be null.
            callback.onWriteFailed(e.message)
        }
    }
}
