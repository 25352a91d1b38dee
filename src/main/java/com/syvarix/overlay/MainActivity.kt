/*
 * Paints the window background and the status and navigation bars the same dark colour, turns on
 * edge-to-edge layout, and shows the CrossXApp Compose content.
 */
package com.syvarix.overlay

import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge

class MainActivity : ComponentActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        window.decorView.setBackgroundColor(android.graphics.Color.parseColor("#0D0D14"))
        window.statusBarColor = android.graphics.Color.parseColor("#0D0D14")
        window.navigationBarColor = android.graphics.Color.parseColor("#0D0D14")
        enableEdgeToEdge()
        setContent { CrossXApp() }
    }
}
