/*
 * Turns camera and picker results into file paths. A camera result's thumbnail bitmap is scaled,
 * saved into the media store, and its new content uri resolved to a path. That resolution uses the
 * same media store query that getPath uses for uris whose scheme is not "file".
 */
package kz.evtedor.onlook.utils

import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.net.Uri
import android.provider.MediaStore

val EXTRA_DATA = "data"

fun getPathOfCapturedPhoto(data: Intent, context: Context): String {
    // Returns an empty path when the intent carries no Bitmap under "data".
    val thumbnailBitmap = data.extras?.get(EXTRA_DATA) as? Bitmap ?: return ""
    return getRealPathFromURI(getImageUri(context, thumbnailBitmap), context)
}

/**
 * The file path of a picked picture: a file uri's own path, else the media store's.
 */
fun getPath(context: Context, uri: Uri): String? =
    if (uri.scheme == "file") uri.path else getRealPathFromURI(uri, context)

fun getRealPathFromURI(uri: Uri, context: Context): String {
    var path = ""
    if (context.contentResolver != null) {
        val cursor = context.contentResolver.query(uri, null, null, null, null)
        if (cursor != null) {
            cursor.moveToFirst()
            // Only the first row's DATA column is read; the path stays empty when the resolver or
            // the cursor is null.
            val idx = cursor.getColumnIndex(MediaStore.Images.ImageColumns.DATA)
            path = cursor.getString(idx)
            cursor.close()
        }
    }

    return path
}

fun getImageUri(inContext: Context, inImage: Bitmap): Uri {
    // Stretches the image to 1000 x 1000 pixels regardless of the original aspect ratio.
    val scaled = Bitmap.createScaledBitmap(inImage, 1000, 1000, true)
    val path = MediaStore.Images.Media.insertImage(inContext.contentResolver, scaled, "Title", null)
    return Uri.parse(path)
}
