package com.obbetia.filamama.backup

import android.content.Context
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.graphics.drawable.BitmapDrawable
import android.os.Build
import android.util.Log
import androidx.core.graphics.drawable.toBitmap
import com.obbetia.filamama.dmsp.AppIcon
import com.obbetia.filamama.dmsp.ClientInfo
import com.obbetia.filamama.dmsp.MAX_ICON_BYTES
import com.obbetia.filamama.dmsp.Presentation
import java.io.ByteArrayOutputStream

/** Identifies this app: its package, version, label, publisher and icon. */
object ThisApp {
  private const val TAG = "FilamamaApp"

  /** Edge length of the icon, in pixels. */
  private const val ICON_PX = 192

  fun presentation(context: Context): Presentation {
    val pm = context.packageManager
    val packageName = context.packageName
    val info =
      if (Build.VERSION.SDK_INT >= 33) {
        pm.getPackageInfo(packageName, PackageManager.PackageInfoFlags.of(0))
      } else {
        @Suppress("DEPRECATION") pm.getPackageInfo(packageName, 0)
      }

    val appInfo = context.applicationInfo

    return Presentation(
      client =
        ClientInfo(
          packageName = packageName,
          versionName = info.versionName?.takeIf { it.isNotBlank() }?.take(64) ?: info.longVersionCode.toString(),
          versionCode = info.longVersionCode,
          name = appInfo.loadLabel(pm).toString().take(80),
          publisher = context.getString(R.string.publisher),
        ),
      icon = icon(context),
    )
  }

  private fun icon(context: Context): AppIcon? {
    return try {
      val drawable =
        context.packageManager.getApplicationIcon(context.packageName)
      // Drawn at a fixed 192x192, so the encoded size is bounded whatever the source drawable is.
      val bitmap = drawable.toBitmap(ICON_PX, ICON_PX, Bitmap.Config.ARGB_8888)
      val bytes =
        ByteArrayOutputStream().use { stream ->
          bitmap.compress(Bitmap.CompressFormat.PNG, 100, stream)
          stream.toByteArray()
        }
      // Freed right away, unless it is the drawable's own bitmap. Only the copied bytes are kept.
      if (bitmap !== (drawable as? BitmapDrawable)?.bitmap) bitmap.recycle()

      // An empty or oversized icon is left out rather than failing.
      if (bytes.size in 1..MAX_ICON_BYTES) AppIcon(bytes, "image/png") else null
    } catch (e: Exception) {
      Log.w(TAG, "The app's icon could not be drawn: ${e.message}")
      null
    }
  }

  /** The device's ANDROID_ID, or null when it is missing or blank. */
  fun hardwareId(context: Context): String? {
    val androidId =
      android.provider.Settings.Secure.getString(
        context.contentResolver,
        android.provider.Settings.Secure.ANDROID_ID,
      )
    return androidId?.takeIf { it.isNotBlank() }
  }
}
