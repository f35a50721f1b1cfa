/*
 * Two list screens show homework and class notices, and each can open one shared dialog for
 * posting a new item to a chosen course offering. Each screen shows a header, then either a
 * loading row, an empty-state note or a keyed lazy list, and keeps its own remembered flag that
 * opens the dialog. The dialog holds its own field state and returns trimmed values through
 * onCreate; the screen closes the dialog before passing the values to its caller. NoticesScreen
 * reuses the four-argument homework callback by hiding the due-date field and dropping that
 * argument. The header only opens the dialog when posting is allowed and at least one offering
 * exists, which the dialog's default selection depends on.
 */
package pk.edu.evdaria.portal.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import pk.edu.evdaria.portal.data.Homework
import pk.edu.evdaria.portal.data.Notice
import pk.edu.evdaria.portal.data.Offering

/** Homework list with a "New" action, shown when the user can post, to post onto a class. */
@Composable
fun HomeworkScreen(
    homework: List<Homework>,
    offerings: List<Offering>,
    canPost: Boolean,
    loading: Boolean,
    onCreate: (offeringId: Int, title: String, description: String, dueDate: String) -> Unit,
) {
    // remember keeps this flag across recompositions, but it resets to false if the screen leaves
    // the composition.
    var showDialog by remember { mutableStateOf(false) }

    Column(Modifier.fillMaxSize()) {
        // With canPost true and no offerings, the "New" label is still passed but onAction is
        // null, so nothing can set showDialog.
        SectionHeader(
            title = "Homework",
            action = if (canPost) "New" else null,
            onAction = if (canPost && offerings.isNotEmpty()) {{ showDialog = true }} else null,
        )
        // loading is checked first, so a list that is already filled is hidden while a reload is
        // in progress.
        when {
            loading -> LoadingRow()
            homework.isEmpty() -> EmptyNote(
                if (canPost) "No homework set. Tap New to post an assignment."
                else "No homework has been set for your class yet.",
            )
            else -> LazyColumn(
                contentPadding = PaddingValues(16.dp),
                verticalArrangement = Arrangement.spacedBy(10.dp),
            ) {
                // Items are keyed by homeworkId so item state follows identity across reorders;
                // LazyColumn rejects duplicate keys, so ids must be unique within the list.
                items(homework.size, key = { homework[it].homeworkId }) { HomeworkItem(homework[it]) }
            }
        }
    }

    // The dialog is drawn outside the Column as an overlay; closing it removes its composition, so
    // reopening starts with empty fields and the first offering.
    if (showDialog) {
        // onCreate clears showDialog before forwarding, so the dialog closes even if the caller's
        // work is slow or fails.
        ComposePostDialog(
            heading = "New homework",
            offerings = offerings,
            withDueDate = true,
            bodyLabel = "Details",
            onDismiss = { showDialog = false },
            onCreate = { offeringId, title, description, dueDate ->
                showDialog = false
                onCreate(offeringId, title, description, dueDate)
            },
        )
    }
}

/** Notices list with a "New" action, shown when the user can post, to send a class notice. */
@Composable
fun NoticesScreen(
    notices: List<Notice>,
    offerings: List<Offering>,
    canPost: Boolean,
    loading: Boolean,
    onCreate: (offeringId: Int, title: String, content: String) -> Unit,
) {
    var showDialog by remember { mutableStateOf(false) }

    Column(Modifier.fillMaxSize()) {
        SectionHeader(
            title = "Notices",
            action = if (canPost) "New" else null,
            onAction = if (canPost && offerings.isNotEmpty()) {{ showDialog = true }} else null,
        )
        when {
            loading -> LoadingRow()
            notices.isEmpty() -> EmptyNote(
                if (canPost) "No notices posted. Tap New to send one to a class."
                else "No notices for your class yet.",
            )
            else -> LazyColumn(
                contentPadding = PaddingValues(16.dp),
                verticalArrangement = Arrangement.spacedBy(10.dp),
            ) {
                // Keyed by noticeId for the same reason as the homework list, so duplicate ids are
                // not allowed here either.
                items(notices.size, key = { notices[it].noticeId }) { NoticeItem(notices[it]) }
            }
        }
    }

    if (showDialog) {
        // The dialog's fourth argument is dropped; since the due field is hidden, that value stays
        // at its empty default here.
        ComposePostDialog(
            heading = "New notice",
            offerings = offerings,
            withDueDate = false,
            bodyLabel = "Message",
            onDismiss = { showDialog = false },
            onCreate = { offeringId, title, content, _ ->
                showDialog = false
                onCreate(offeringId, title, content)
            },
        )
    }
}

/**
 * Shared compose dialog for homework (title + details + due date) and notices (title + message).
 */
@Composable
private fun ComposePostDialog(
    heading: String,
    offerings: List<Offering>,
    withDueDate: Boolean,
    bodyLabel: String,
    onDismiss: () -> Unit,
    onCreate: (offeringId: Int, title: String, body: String, dueDate: String) -> Unit,
) {
    // offerings.first() throws on an empty list, so this dialog may only be shown when offerings
    // is non-empty; the selection is remembered once and does not follow later changes to
    // offerings.
    var selectedOffering by remember { mutableStateOf(offerings.first()) }
    var title by remember { mutableStateOf("") }
    var body by remember { mutableStateOf("") }
    var due by remember { mutableStateOf("") }

    // Post is enabled only when title and body contain non-whitespace text, so a title of "   "
    // keeps it disabled; the due date is not checked and may be any text, including empty.
    AlertDialog(
        onDismissRequest = onDismiss,
        confirmButton = {
            TextButton(
                enabled = title.isNotBlank() && body.isNotBlank(),
                onClick = { onCreate(selectedOffering.offeringId, title.trim(), body.trim(), due.trim()) },
            ) { Text("Post") }
        },
        dismissButton = { TextButton(onClick = onDismiss) { Text("Cancel") } },
        title = { Text(heading) },
        text = {
            Column(
                Modifier.verticalScroll(rememberScrollState()),
                verticalArrangement = Arrangement.spacedBy(12.dp),
            ) {
                // The callback receives an index into the label list; because the labels are
                // mapped from offerings in the same order, offerings[it] is the chosen offering.
                DropdownField(
                    label = "Course",
                    value = selectedOffering.label,
                    options = offerings.map { it.label },
                ) { selectedOffering = offerings[it] }
                OutlinedTextField(
                    value = title,
                    onValueChange = { title = it },
                    label = { Text("Title") },
                    singleLine = true,
                    modifier = Modifier.fillMaxWidth(),
                )
                OutlinedTextField(
                    value = body,
                    onValueChange = { body = it },
                    label = { Text(bodyLabel) },
                    minLines = 3,
                    modifier = Modifier.fillMaxWidth(),
                )
                // due state exists in both modes but is only editable here, so notices always pass
                // an empty due date.
                if (withDueDate) {
                    OutlinedTextField(
                        value = due,
                        onValueChange = { due = it },
                        label = { Text("Due date (YYYY-MM-DD)") },
                        singleLine = true,
                        modifier = Modifier.fillMaxWidth(),
                    )
                }
            }
        },
    )
}
