/*
 * Builds a round profile-photo ImageView with a fixed size and a bottom margin for a LinearLayout.
 */
package uk.solbenor.android

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Color
import android.graphics.drawable.GradientDrawable
import android.widget.ImageView
import android.widget.LinearLayout

fun profilePhotoView(
    context: Context,
    bitmap: Bitmap,
    description: String,
    size: Int = 64,
): ImageView = ImageView(context).apply {
    // Converts size from dp to pixels: 64 at density 2.0 gives 128.
    val px = (size * resources.displayMetrics.density).toInt()
    layoutParams = LinearLayout.LayoutParams(px, px).apply { bottomMargin = (8 * resources.displayMetrics.density).toInt() }
    scaleType = ImageView.ScaleType.CENTER_CROP
    background = GradientDrawable().apply {
        shape = GradientDrawable.OVAL
        setColor(Color.rgb(48, 50, 52))
    }
    // clipToOutline trims the bitmap to the oval background.
    clipToOutline = true; contentDescription = description; setImageBitmap(bitmap)
}
