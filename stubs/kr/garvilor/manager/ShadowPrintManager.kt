/*
 * Records print jobs and returns null, where PrintManager starts printing them.
 */
package kr.garvilor.manager

// Stand-in for the device's print service, which is not rebuilt: a Robolectric shadow of PrintManager
// that keeps each job it is handed (its name and document adapter) instead of printing it.

import android.print.PrintAttributes
import android.print.PrintDocumentAdapter
import android.print.PrintJob
import android.print.PrintManager
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements

@Implements(PrintManager::class)
class ShadowPrintManager {

    val jobs = mutableListOf<Pair<String, PrintDocumentAdapter?>>()

    @Implementation
    fun print(printJobName: String, documentAdapter: PrintDocumentAdapter?, attributes: PrintAttributes?): PrintJob? {
        jobs += printJobName to documentAdapter
        return null
    }
}
