/*
 * Shows a branded splash screen for two seconds, then hands off to MainActivity. SplashScreen
 * waits in a coroutine and then calls its onFinish callback. SplashActivity passes a callback that
 * opens MainActivity and finishes itself.
 */
package com.example.sigioptom

import android.content.Intent
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.size
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.delay

@Composable
fun SplashScreen(onFinish: () -> Unit) {
    // Keyed on Unit, so the timer starts once per composition and is not restarted by
    // recomposition. If the composable leaves composition early, the coroutine is cancelled and
    // onFinish is never called.
    LaunchedEffect(Unit) {
        // Suspends for 2000 ms without blocking the main thread.
        delay(2000)
        onFinish()
    }

    Box(
        modifier = Modifier
            .fillMaxSize()
            .background(Color(0xFFF8F8F8)), // light grey background (#F8F8F8)
        contentAlignment = Alignment.Center
    ) {
        Column(
            verticalArrangement = Arrangement.Center,
            horizontalAlignment = Alignment.CenterHorizontally
        ) {
            // The contentDescription is what accessibility services announce for the icon.
            Image(
                painter = painterResource(R.drawable.ic_app_icon),
                contentDescription = "SIGIOPTOM",
                modifier = Modifier.size(160.dp)
            )
            Spacer(Modifier.height(24.dp))
            Text(
                text = "sigioptom",
                color = MaterialTheme.colorScheme.onSurface,
                fontSize = 28.sp,
                fontWeight = FontWeight.Bold
            )
        }
    }
}

/** The launcher's activity: shows SplashScreen, then opens MainActivity and finishes. */
class SplashActivity : ComponentActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // If the activity is recreated, setContent runs again and the two-second timer starts
        // over.
        setContent {
            SplashScreen {
                startActivity(Intent(this, MainActivity::class.java))
                // Finishing after startActivity takes the splash off the back stack, so Back does
                // not return to it.
                finish()
            }
        }
    }
}
