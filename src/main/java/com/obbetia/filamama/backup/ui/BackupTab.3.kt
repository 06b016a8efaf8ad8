package com.obbetia.filamama.backup.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.text.selection.SelectionContainer
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.pluralStringResource
import androidx.compose.ui.unit.dp
import com.obbetia.filamama.backup.BackupFace
import com.obbetia.filamama.backup.Coverage
import com.obbetia.filamama.backup.R
import java.text.NumberFormat

/** En-tête d'une face : badge teinté, titre, décompte éventuel, corps (sélectionnable au besoin). */
@Composable
private fun Head(
    count: String?,
    icon: Int,
    tones: Pair<Color, Color>,
    title: String,
    body: String,
    selectable: Boolean = false,
) {
    Column(
        verticalArrangement = Arrangement.spacedBy(8.dp),
        horizontalAlignment = Alignment.Start,
    ) {
        Badge(icon, tones.first, tones.second)
        // This spacer sits between two 8dp arrangement gaps, so the badge stands 24dp above the
        // title instead of 8dp.
        Spacer(Modifier.height(8.dp))
        Moment(title)
        if (count != null) {
            // The tnum feature gives tabular digits, so the count keeps its width as its digits
            // change.
            Text(
                text = count,
                color = MaterialTheme.colorScheme.onSurface,
                style = MaterialTheme.typography.bodyLarge.copy(fontFeatureSettings = "tnum"),
            )
        }
        if (selectable) SelectionContainer { Text(body, color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.bodyLarge) }
        else Text(body, color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.bodyLarge)
    }
}

/** Décompte de la couverture, formaté selon la locale. */
@Composable
private fun countText(coverage: Coverage): String {
    val numbers = NumberFormat.getIntegerInstance()
    return if (BackupFace.countsAll(coverage)) {
        // The plural form is chosen by the raw held count, while the shown number goes through the
        // locale's integer format.
        pluralStringResource(R.plurals.hero_count_all, coverage.held, numbers.format(coverage.held))
    } else {
        // The plural form follows held, the total, not inFilamama, so the wording agrees with the
        // larger number.
        pluralStringResource(
            R.plurals.hero_count_some,
            coverage.held,
            numbers.format(coverage.inFilamama),
            numbers.format(coverage.held),
        )
    }
}
