/*
 * Bitmap helpers: copy a bitmap into a new pixel config by drawing it onto a blank bitmap of the
 * same size, decode in two passes with downsampling keyed to a height of 400, and encode to JPEG
 * bytes at quality 70.
 */
package com.syvonix.finochat.components.graphics

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import java.io.ByteArrayOutputStream

/**
 * convert config
 */
fun Bitmap.convert2OtherConfig(config: Bitmap.Config): Bitmap {
    val newBitmap = Bitmap.createBitmap(this.width, this.height, config)
    val canvas = Canvas(newBitmap)
    val paint = Paint()
    paint.color = Color.BLACK
    canvas.drawBitmap(this, 0f, 0f, paint)
    return newBitmap
}

/**
 * decode with a sample size based on target height 400
 */
@Suppress("NOTHING_TO_INLINE")
inline fun decodeInSampleSize(crossinline decoder: (BitmapFactory.Options) -> Bitmap?): Bitmap? {
    val options = BitmapFactory.Options()
    options.inJustDecodeBounds = true
    // This first pass only fills outHeight and outWidth, so the decoder runs twice and its source
    // must be readable twice.
    decoder.invoke(options)
    //设置缩放
    val but = options.outHeight / 400
    options.inSampleSize = if (but > 0) but else 1
    //设置为 false，bitmap 应不为 null
    options.inJustDecodeBounds = false
    return decoder.invoke(options)
}

fun Bitmap.toByteArray(): ByteArray {
    val outputStream = ByteArrayOutputStream()
    // JPEG keeps no alpha channel, so transparent areas lose their transparency in the bytes.
    this.compress(Bitmap.CompressFormat.JPEG, 70, outputStream)
    val res: ByteArray = outputStream.toByteArray()
    try {
        outputStream.close()
    } catch (e: Exception) {
        e.printStackTrace()
    }
    return res

}
