/*
 * Caches per-scope avatar responses as JSON files in the app cache and decodes them into small
 * bitmaps keyed by extension. save writes raw response bytes atomically; cached reads them back
 * and runs parse, which checks the owner extension and each image's type, size, hash and
 * dimensions before decoding. Any failure while reading or parsing makes cached return an empty
 * map.
 */
package uk.solbenor.android

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.util.AtomicFile
import android.util.Base64
import java.io.File
import java.security.MessageDigest
import org.json.JSONObject

class PortalAvatars(context: Context) {
    private val directory = File(context.cacheDir, "portal-avatars").apply { mkdirs() }

    private fun file(scope: String): AtomicFile {
        // Scope must be 64 lowercase hex characters, which keeps file names inside the directory.
        require(scope.matches(Regex("[a-f0-9]{64}")))
        return AtomicFile(File(directory, "$scope.json"))
    }

    fun cached(scope: String, own: String) = runCatching {
        parse(file(scope).openRead().use { it.readBytesBounded(MAX_RESPONSE) }, own)
    }.getOrDefault(emptyMap())

    fun save(scope: String, bytes: ByteArray) {
        val file = file(scope)
        val output = file.startWrite()
        // On any exception the partial write is discarded and the previous file kept, then the
        // error is rethrown.
        try {
            output.write(bytes)
            file.finishWrite(output)
        } catch (exception: Exception) {
            file.failWrite(output)
            throw exception
        }
    }

    fun delete(scope: String) = file(scope).delete()

    companion object {
        const val MAX_RESPONSE = 32 * 1024 * 1024
        fun key(extension: String) = extension.trim().lowercase()
        fun parse(bytes: ByteArray, own: String): Map<String, Bitmap> {
            require(bytes.size <= MAX_RESPONSE)
            val root = JSONObject(String(bytes, Charsets.UTF_8))
            // Rejects the whole response unless it reports ok and belongs to the same extension as
            // own, compared after trimming and lower-casing.
            require(root.optBoolean("ok") && key(root.optString("own_extension_key")) == key(own))
            val entries = root.getJSONArray("avatars")
            require(entries.length() <= 2000)
            val result = mutableMapOf<String, Bitmap>()
            var bitmapBytes = 0
            for (index in 0 until entries.length()) {
                val item = entries.getJSONObject(index)
                val itemKey = key(item.optString("extension_key"))
                // Bad entries are skipped one by one; the rest still load.
                if (!itemKey.matches(Regex("[a-z0-9_.+@-]{1,120}"))) continue
                val encoded = item.optString("image_base64")
                if (encoded.length > 3_000_000 || item.optString("mime_type") !in listOf("image/png", "image/jpeg")) continue
                val image = runCatching { Base64.decode(encoded, Base64.DEFAULT) }.getOrNull() ?: continue
                if (image.size > 2 * 1024 * 1024) continue
                val digest = MessageDigest.getInstance("SHA-256").digest(image)
                // The hex SHA-256 of the decoded bytes must match the sha256 field, ignoring case.
                if (!digest.joinToString("") { "%02x".format(it) }.equals(item.optString("sha256"), true)) continue
                val bounds = BitmapFactory.Options().apply { inJustDecodeBounds = true }
                // A bounds-only decode reads width, height and MIME type without allocating
                // pixels.
                BitmapFactory.decodeByteArray(image, 0, image.size, bounds)
                if (bounds.outWidth !in 1..4096 || bounds.outHeight !in 1..4096 ||
                    bounds.outMimeType != item.optString("mime_type")) continue
                // Downsample by powers of two until both sides fit within 128 px.
                val options = BitmapFactory.Options().apply {
                    inSampleSize = 1
                    // For a 1000×600 image the loop tries 1, 2 and 4, then stops at 8, since
                    // 1000/8 = 125 and 600/8 = 75.
                    while (bounds.outWidth / inSampleSize > 128 || bounds.outHeight / inSampleSize > 128) inSampleSize *= 2
                }
                val decoded = BitmapFactory.decodeByteArray(image, 0, image.size, options) ?: continue
                // Total bitmap memory is capped; avatars past the budget are dropped.
                if (bitmapBytes + decoded.allocationByteCount > 48 * 1024 * 1024) {
                    decoded.recycle(); continue
                }
                bitmapBytes += decoded.allocationByteCount
                result[itemKey] = decoded
            }
            return result
        }
    }
}
