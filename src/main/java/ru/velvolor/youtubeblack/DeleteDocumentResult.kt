/*
 * Deletes a document and returns the provider's boolean, or a failed Result if deletion throws.
 */
package ru.velvolor.youtubeblack

import android.content.Context
import android.net.Uri
import android.provider.DocumentsContract

internal fun deleteDocumentResult(context: Context, uri: Uri): Result<Boolean> =
    runCatching {
        DocumentsContract.deleteDocument(context.contentResolver, uri)
    }
