/*
 * Draws up to nine avatar cells onto one RGB_565 bitmap of maxWidth by maxHeight, laid out in rows
 * that depend on how many entries the store holds. getColumnCount picks one, two or three columns
 * from the store size, and getTargetImageSize turns that into a square cell edge. drawDrawable
 * then places each entry with GAP pixels around the cells. An entry with no bitmap falls back to
 * the store's default image when one is set. The helper also asks getTargetImageSize for its
 * download size, so the fetched images and the drawn cells match.
 */
package com.syvonix.finochat.repository.image.loader.utils.roomavatar

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.graphics.Rect
import androidx.core.content.ContextCompat
import com.syvonix.finochat.sdkcommon.R

class RoomBitmapSynthesizer(
    private val context: Context,
    private val maxWidth: Int,
    private val maxHeight: Int,
    private val store: RoomBitmaps
) {

    companion object {
        /**
         * This is the pixel spacing between cells and at the edges, and every position formula
         * below counts it.
         */
        private const val GAP = 6
    }

    /**
     * One rect is reused for each cell instead of being allocated on every draw.
     */
    private val rect = Rect()

    private fun drawBitmapAtPosition(
        canvas: Canvas,
        left: Int,
        top: Int,
        right: Int,
        bottom: Int,
        bitmap: Bitmap?
    ) {
        var bitmap = bitmap
        // A null slot is replaced by decoding the default resource on each draw. If the id is not
        // positive or decoding gives null, the cell shows only the background.
        if (null == bitmap && store.mDefImageResId > 0) {
            bitmap = BitmapFactory.decodeResource(context.resources, store.mDefImageResId)
        }
        bitmap?.apply {
            rect.set(left, top, right, bottom)
            // A null source rect draws the whole bitmap scaled into the cell.
            canvas.drawBitmap(this, null, rect, null)
        }
    }

    private fun drawDrawable(canvas: Canvas) {
        val size = store.size()
        // An empty store returns before the background fill, so the bitmap is left as created.
        if (0 == size) {
            return
        }
        canvas.drawColor(ContextCompat.getColor(context, R.color.color_dedee1))
        // top1x starts the lower half just below the gap and bottom1x ends the upper half above
        // it; left2x and right2x do the same across the width. posY1y2 centres one cell within the
        // height. For a 120 square with cell 32 these are 63, 57, 63, 57 and 44.
        val top1x = (maxHeight + GAP) / 2
        val bottom1x = (maxHeight - GAP) / 2
        val left2x = (maxWidth + GAP) / 2
        val right2x = (maxWidth - GAP) / 2
        val posY1y2 = (maxHeight - getTargetImageSize()) / 2
        (0 until size)
            .forEach {
                // Sizes 1, 4 and 9 use this row and column grid directly. With one column, the
                // half-cell offset centres the lone cell: at width 120 the cell is 54, so it spans
                // 33 to 87.
                val row = it / getColumnCount()
                val col = it % getColumnCount()
                /**
                 * 在宫格中的X坐标
                 */
                val startX = if (1 != getColumnCount()) {
                    col * getTargetImageSize() + (col + 1) * GAP
                } else {
                    ((col + 0.5f) * getTargetImageSize() + (col + 1) * GAP).toInt()
                }
                /**
                 * 在宫格中的Y坐标
                 */
                val startY = if (1 != getColumnCount()) {
                    row * getTargetImageSize() + (row + 1) * GAP
                } else {
                    ((row + 0.5f) * getTargetImageSize() + (row + 1) * GAP).toInt()
                }
                val right = startX + getTargetImageSize()
                val bottom = startY + getTargetImageSize()
                val bitmap = store.get(it)

                // Each size has its own layout. Worked for a 120 square: size 2 puts two cells
                // side by side at x 6-57 and 63-114, centred vertically at y 34-85. Sizes 4 and 9
                // are plain 2x2 and 3x3 grids. A size above 9 matches no branch, so only the
                // background is drawn.
                when (size) {
                    1 -> drawBitmapAtPosition(
                        canvas,
                        startX,
                        startY,
                        right,
                        bottom,
                        bitmap
                    )
                    2 -> drawBitmapAtPosition(
                        canvas,
                        startX,
                        posY1y2,
                        right,
                        posY1y2 + getTargetImageSize(),
                        bitmap
                    )
                    // For three entries, cell 0 sits centred on top (x 34-85, y 6-57 at size 120)
                    // and cells 1 and 2 sit below at y 63-114. Cell 0 takes its x from the
                    // height-based posY1y2, so it centres only when width equals height.
                    3 -> if (0 == it) {
                        drawBitmapAtPosition(
                            canvas,
                            posY1y2,
                            startY,
                            posY1y2 + getTargetImageSize(),
                            bottom,
                            bitmap
                        )
                    } else {
                        drawBitmapAtPosition(
                            canvas,
                            it * GAP + getTargetImageSize() * (it - 1),
                            top1x,
                            it * GAP + getTargetImageSize() * it,
                            top1x + getTargetImageSize(),
                            bitmap
                        )
                    }
                    4 -> drawBitmapAtPosition(
                        canvas,
                        startX,
                        startY,
                        right,
                        bottom,
                        bitmap
                    )
                    // For five entries, cells 0 and 1 flank the centre line in the upper half (x
                    // 25-57 and 63-95, y 25-57 at size 120), and cells 2 to 4 span the lower half
                    // at y 63-95. The upper row reuses width-based values for y.
                    5 -> when (it) {
                        0 -> drawBitmapAtPosition(
                            canvas,
                            right2x - getTargetImageSize(),
                            right2x - getTargetImageSize(),
                            right2x,
                            right2x,
                            bitmap
                        )
                        1 -> drawBitmapAtPosition(
                            canvas,
                            left2x,
                            right2x - getTargetImageSize(),
                            left2x + getTargetImageSize(),
                            right2x,
                            bitmap
                        )
                        else -> drawBitmapAtPosition(
                            canvas,
                            (it - 1) * GAP + getTargetImageSize() * (it - 2),
                            top1x,
                            (it - 1) * GAP + getTargetImageSize() * (it - 1),
                            top1x + getTargetImageSize(),
                            bitmap
                        )
                    }
                    // For six entries there are two rows of three: the upper row ends at bottom1x
                    // and the lower row starts at top1x (y 25-57 and 63-95 at size 120), with x at
                    // 6-38, 44-76 and 82-114.
                    6 -> if (2 >= it) {
                        drawBitmapAtPosition(
                            canvas,
                            (it + 1) * GAP + getTargetImageSize() * it,
                            bottom1x - getTargetImageSize(),
                            (it + 1) * GAP + getTargetImageSize() * (it + 1),
                            bottom1x,
                            bitmap
                        )
                    } else {
                        drawBitmapAtPosition(
                            canvas,
                            (it - 2) * GAP + getTargetImageSize() * (it - 3),
                            top1x,
                            (it - 2) * GAP + getTargetImageSize() * (it - 2),
                            top1x + getTargetImageSize(),
                            bitmap
                        )
                    }
                    // For seven entries, one cell is centred on top at y 6, three run across the
                    // middle at posY1y2, and three more start half a cell below top1x (y 79-111 at
                    // size 120).
                    7 -> when (it) {
                        0 -> drawBitmapAtPosition(
                            canvas,
                            posY1y2,
                            GAP,
                            posY1y2 + getTargetImageSize(),
                            GAP + getTargetImageSize(),
                            bitmap
                        )
                        in 1..3 -> drawBitmapAtPosition(
                            canvas,
                            it * GAP + getTargetImageSize() * (it - 1),
                            posY1y2,
                            it * GAP + getTargetImageSize() * it,
                            posY1y2 + getTargetImageSize(),
                            bitmap
                        )
                        else -> drawBitmapAtPosition(
                            canvas,
                            (it - 3) * GAP + getTargetImageSize() * (it - 4),
                            top1x + getTargetImageSize() / 2,
                            (it - 3) * GAP + getTargetImageSize() * (it - 3),
                            getTargetImageSize() / 2 + top1x + getTargetImageSize(),
                            bitmap
                        )
                    }
                    // For eight entries, two cells flank the centre line at the top (x 25-57 and
                    // 63-95, y 6-38 at size 120), followed by the same two rows of three used for
                    // seven.
                    8 -> when (it) {
                        0 -> drawBitmapAtPosition(
                            canvas,
                            right2x - getTargetImageSize(),
                            GAP,
                            right2x,
                            GAP + getTargetImageSize(),
                            bitmap
                        )
                        1 -> drawBitmapAtPosition(
                            canvas,
                            left2x,
                            GAP,
                            left2x + getTargetImageSize(),
                            GAP + getTargetImageSize(),
                            bitmap
                        )
                        in 2..4 -> drawBitmapAtPosition(
                            canvas,
                            (it - 1) * GAP + getTargetImageSize() * (it - 2),
                            posY1y2,
                            (it - 1) * GAP + getTargetImageSize() * (it - 1),
                            posY1y2 + getTargetImageSize(),
                            bitmap
                        )
                        else -> drawBitmapAtPosition(
                            canvas,
                            (it - 4) * GAP + getTargetImageSize() * (it - 5),
                            top1x + getTargetImageSize() / 2,
                            (it - 4) * GAP + getTargetImageSize() * (it - 4),
                            getTargetImageSize() / 2 + top1x + getTargetImageSize(),
                            bitmap
                        )
                    }
                    9 -> drawBitmapAtPosition(
                        canvas,
                        startX,
                        startY,
                        right,
                        bottom,
                        bitmap
                    )
                }
            }
    }

    /**
     * One entry uses one column, two to four entries use two columns, and five or more use three.
     */
    private fun getColumnCount(): Int {
        val size = store.size()
        return when {
            size < 2 -> 1
            store.size() >= 5 -> 3
            else -> 2
        }
    }

    /**
     * One column still halves the usable width, so a lone avatar fills about half the image: width
     * 120 gives (120-12)/2 = 54, while two columns give 51 and three give 32.
     */
    fun getTargetImageSize(): Int = if (1 == getColumnCount()) {
        (maxWidth - GAP * (getColumnCount() + 1)) / 2
    } else {
        (maxWidth - GAP * (getColumnCount() + 1)) / getColumnCount()
    }

    /**
     * Call this after the store is filled; each call creates a new full-size bitmap, which in
     * RGB_565 has no alpha channel.
     */
    fun synthesizeBitmap(): Bitmap {
        val bitmap = Bitmap.createBitmap(maxWidth, maxHeight, Bitmap.Config.RGB_565)
        val canvas = Canvas(bitmap)
        drawDrawable(canvas)
        return bitmap
    }
}
