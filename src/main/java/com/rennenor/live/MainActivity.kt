package com.rennenor.live

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.os.Build
import android.os.Bundle
import android.webkit.WebView

import androidx.core.content.ContextCompat

// The launcher: starts the foreground poller and shows the site that the bootstrap names.
class MainActivity : Activity() {
  override fun onCreate(savedInstanceState: Bundle?) {
    super.onCreate(savedInstanceState)
    // Android 13+ shows no notification, the polling one included, until this is granted.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
      requestPermissions(arrayOf(Manifest.permission.POST_NOTIFICATIONS), 1)
    }
    ContextCompat.startForegroundService(this, Intent(this, LivePollService::class.java))
    val web = WebView(this)
    setContentView(web)
    web.loadUrl(SecureStore.webUrl())
  }
}
