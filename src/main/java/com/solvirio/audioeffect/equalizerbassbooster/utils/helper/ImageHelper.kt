/*
 * Builds album-art content URIs from a media store album id and loads that art as a bitmap scaled
 * to a requested size. When loading fails with an IOException, it falls back to a drawable
 * resource.
 */
package com.solvirio.audioeffect.equalizerbassbooster.utils.helper

import android.content.ContentUris
import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.net.Uri
import android.provider.MediaStore
import java.io.IOException

object ImageHelper {

    fun getImageUri(context: Context, albumId: Long): Uri {
        val sArtworkUri = Uri.parse("content://media/external/audio/albumart")
        return ContentUris.withAppendedId(sArtworkUri, albumId)
    }

    fun getCoverArt(albumId: Long, context: Context, width: Int, height: Int, resIdDefault: Int): Bitmap? {
        val albumArtUri: Uri = ContentUris.withAppendedId(
            Uri.parse("content://media/external/audio/albumart"),
            albumId
        )
        val bitmap: Bitmap?
        try {
            val bm: Bitmap = MediaStore.Images.Media.getBitmap(context.contentResolver, albumArtUri)!!
            // Scales to exactly width by height with filtering, so the source aspect ratio is not
            // kept.
            bitmap = Bitmap.createScaledBitmap(bm, width , height, true)
        } catch (exception: IOException) {
            exception.printStackTrace()
            // The fallback resource is decoded at its own size and is not scaled.
            return BitmapFactory.decodeResource(context.resources, resIdDefault)
        }
        return bitmap
    }
}
