package pk.edu.evdaria.portal.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Button
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.ModalBottomSheetProperties
import androidx.compose.material3.SheetValue
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.rememberModalBottomSheetState
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import pk.edu.evdaria.portal.data.AppVersion

/** Offers a newer version; a [forced] one can't be dismissed by swipe, scrim, back or Later. */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun UpdateSheet(
    info: AppVersion,
    forced: Boolean,
    downloading: Boolean,
    error: String?,
    onUpdate: () -> Unit,
    onDismiss: () -> Unit,
) {
    val state = rememberModalBottomSheetState(
        skipPartiallyExpanded = true,
        confirmValueChange = { !forced || it != SheetValue.Hidden },
    )
    ModalBottomSheet(
        onDismissRequest = { if (!forced) onDismiss() },
        sheetState = state,
        properties = ModalBottomSheetProperties(shouldDismissOnBackPress = !forced),
    ) {
        Column(Modifier.fillMaxWidth().padding(24.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
            Text(if (forced) "Update required" else "Update available", style = MaterialTheme.typography.titleLarge)
            Text("Version ${info.latestName} is ready to install.")
            if (forced) Text("This version is no longer supported. Update to keep using the portal.")
            if (info.notes.isNotBlank()) Text(info.notes, color = MaterialTheme.colorScheme.onSurfaceVariant)
            error?.let { Text(it, color = MaterialTheme.colorScheme.error) }
            Button(onClick = onUpdate, enabled = !downloading, modifier = Modifier.fillMaxWidth()) {
                Text(if (downloading) "Downloading…" else "Update")
            }
            if (!forced) {
                TextButton(onClick = onDismiss, modifier = Modifier.fillMaxWidth()) { Text("Later") }
            }
        }
    }
}
