package com.syvonix.finochat.repository.upload

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Matrix
import com.syvonix.finochat.utils.Log
import org.gallarel.androidsdk.db.MXMediasCache

/** Longest side, in pixels, of an image sent in a message; larger images are scaled down to it. */
private const val MAX_IMAGE_SIDE = 1280

/** An image's width and height in pixels. */
class ImageSize(val width: Int, val height: Int)

/** The size an image has (fullSize) and, when it is larger than a message needs, the smaller size it is sent at. */
class ImageCompressionSizes(val fullSize: ImageSize, val expectedSize: ImageSize?)

fun computeImageSizes(width: Int, height: Int): ImageCompressionSizes {
    val fullSize = ImageSize(width, height)
    val longest = maxOf(width, height)
    if (width <= 0 || height <= 0 || longest <= MAX_IMAGE_SIDE) {
        return ImageCompressionSizes(fullSize, null)
    }
    val scale = MAX_IMAGE_SIDE.toFloat() / longest
    return ImageCompressionSizes(fullSize, ImageSize(maxOf(1, (width * scale).toInt()), maxOf(1, (height * scale).toInt())))
}

/**
 * Scales the image file to size, turns it by rotationAngle degrees and saves it in the media cache.
 *
 * @return the saved copy's URL, or originalUri when the file can't be read
 */
fun resizeImage(context: Context, mediasCache: MXMediasCache, originalUri: String, originalFilePath: String,
                fullSize: ImageSize, size: ImageSize, rotationAngle: Int): String {
    return try {
        val options = BitmapFactory.Options()
        var sample = 1
        while (fullSize.width / (sample * 2) >= size.width && fullSize.height / (sample * 2) >= size.height) sample *= 2
        options.inSampleSize = sample
        val decoded = BitmapFactory.decodeFile(originalFilePath, options) ?: return originalUri
        var bitmap = Bitmap.createScaledBitmap(decoded, size.width, size.height, true)
        if (rotationAngle != 0) {
            val matrix = Matrix().apply { postRotate(rotationAngle.toFloat()) }
            bitmap = Bitmap.createBitmap(bitmap, 0, 0, bitmap.width, bitmap.height, matrix, true)
        }
        mediasCache.saveBitmap(bitmap, null) ?: originalUri
    } catch (e: OutOfMemoryError) {
        Log.e("ImageSizeHelper", "resizeImage out of memory: $originalFilePath")
        originalUri
    }
}
