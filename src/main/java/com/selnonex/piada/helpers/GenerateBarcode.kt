/*
 * Draws a Code 128 barcode into an ARGB_8888 bitmap. ZXing encodes the value into a bit matrix,
 * each set cell becomes barcodeColor and each clear cell backgroundColor, and the pixel array is
 * copied into the bitmap in one call.
 */
package com.selnonex.piada.helpers

import android.graphics.Bitmap
import com.google.zxing.BarcodeFormat
import com.google.zxing.oned.Code128Writer

fun generateBarcodeBitmap(barcodeValue: String, barcodeColor : Int, backgroundColor : Int, widthPixels : Int, heightPixels : Int) : Bitmap {
    val matrix = Code128Writer().encode(barcodeValue, BarcodeFormat.CODE_128, widthPixels, heightPixels)
    val pixels = IntArray(matrix.width * matrix.height)
    for (y in 0 until matrix.height) {
        for (x in 0 until matrix.width) {
            // Row-major index: in a matrix 300 pixels wide, cell (5, 2) goes to 605.
            pixels[y * matrix.width + x] = if (matrix.get(x, y)) barcodeColor else backgroundColor
        }
    }
    // Sized from the matrix rather than from the requested width and height, so it matches the
    // pixel array and its stride.
    val bitmap = Bitmap.createBitmap(matrix.width, matrix.height, Bitmap.Config.ARGB_8888)
    bitmap.setPixels(pixels, 0, matrix.width, 0, 0, matrix.width, matrix.height)
    return bitmap
}
