package com.example

import android.content.Intent
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge
import androidx.activity.viewModels
import androidx.compose.runtime.getValue
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import com.example.ui.theme.StavoTheme
import com.example.viewmodel.StavoViewModel

class MainActivity : ComponentActivity() {
    /**
     * viewModels() ties the view model to this activity, so it outlives configuration changes and
     * is shared with the Compose tree below.
     */
    private val viewModel: StavoViewModel by viewModels()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        enableEdgeToEdge()
        
        // Handle a match id passed in the launching intent
        intent?.getStringExtra("extra_match_id")?.let { matchId ->
            if (matchId.isNotBlank()) {
                viewModel.handleDeepLinkMatchId(matchId)
            }
        }

        setContent {
            // Collection pauses while the activity is below STARTED.
            val uiState by viewModel.uiState.collectAsStateWithLifecycle()
            StavoTheme(
                themeMode = uiState.themeMode,
                isWatchingVideo = uiState.activeWatchingMatch != null
            ) {
                StavoMainApp(viewModel = viewModel)
            }
        }
    }

    /**
     * When this activity is reused, the new intent arrives here instead of onCreate, so the match
     * id is read again; blank ids are still ignored.
     */
    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        intent.getStringExtra("extra_match_id")?.let { matchId ->
            if (matchId.isNotBlank()) {
                viewModel.handleDeepLinkMatchId(matchId)
            }
        }
    }
}
