/*
 * Encodes a Bitmap as PNG bytes and then as Base64. PNG is lossless, so the quality value 0 has no
 * effect. Base64.DEFAULT inserts line breaks in the output.
 */
package com.lorrelio.extensions

import android.graphics.Bitmap
import android.util.Base64
import java.io.ByteArrayOutputStream

fun Bitmap.convertBitmapToBytes(): ByteArray {
    var byteArrayOutputStream = ByteArrayOutputStream()
    this.compress(Bitmap.CompressFormat.PNG, 0, byteArrayOutputStream)
    return byteArrayOutputStream.toByteArray()
}

fun Bitmap.convertBitmapToBase64(): String {
    return Base64.encodeToString(this.convertBitmapToBytes(), Base64.DEFAULT)
}
