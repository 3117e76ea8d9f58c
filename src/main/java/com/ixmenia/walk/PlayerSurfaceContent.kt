/*
 * Lays out the now-playing panel inside a constrained box, choosing between a stacked column for
 * narrow widths and a side-by-side row for wider ones. The box's maxWidth and maxHeight decide
 * both the branch and a dense flag that shrinks sizes, fonts and padding. Every value read from
 * the nullable NowPlaying falls back to fixed text or zero, so the panel still renders before
 * anything is playing.
 */
package com.ixmenia.walk

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.BoxWithConstraintsScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material3.Slider
import androidx.compose.material3.SliderDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

@Composable
internal fun BoxWithConstraintsScope.PlayerSurfaceContent(
    landscape: Boolean,
    now: NowPlaying?,
    playlist: List<Track>
) {
    // Widths below 600dp take the stacked column; 600dp and wider take the row branch.
    val compact = maxWidth < 600.dp
    // Landscape or short screens use the tighter layout.
    val dense = landscape || maxHeight < 620.dp
    if (compact) {
        // Square artwork side is the smaller of a width share and a height share, so it fits both
        // ways; e.g. 400x800dp not dense gives min(312, 368) = 312dp, and 400x500dp landscape
        // gives min(192, 275) = 192dp.
        val artworkSize = minOf(
            maxWidth * (if (dense) 0.48f else 0.78f),
            maxHeight * (if (dense) 0.55f else 0.46f)
        )
        Column(
            modifier = Modifier
                .fillMaxSize()
                .padding(top = (if (dense) 2f else 8f).dp),
            verticalArrangement = Arrangement.Center,
            horizontalAlignment = Alignment.Start
        ) {
            // Artwork is centred by its own align, while the texts below centre through full width
            // and TextAlign.
            Artwork(
                now?.track?.thumbnail,
                Modifier
                    .size(artworkSize)
                    .align(Alignment.CenterHorizontally)
            )
            Text(
                text = now?.track?.title ?: "Radio Streaming",
                modifier = Modifier.fillMaxWidth(),
                color = Color.White,
                fontSize = (if (dense) 19f else 25f).sp,
                lineHeight = (if (dense) 23f else 30f).sp,
                fontWeight = FontWeight.Bold,
                textAlign = TextAlign.Center
            )
            Text(
                text = now?.track?.artist ?: "Kajian Islam 24/7",
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(top = (if (dense) 3f else 8f).dp),
                color = Muted,
                fontSize = (if (dense) 12f else 15f).sp,
                textAlign = TextAlign.Center
            )
            // Position is shown one-based; the total is never below 34, so with no track and a
            // 10-item playlist this reads "1 / 34 • 0 pendengar".
            Text(
                text = "${(now?.index ?: 0) + 1} / ${playlist.size.coerceAtLeast(34)}   •   ${now?.listeners ?: 0} pendengar",
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(top = (if (dense) 4f else 10f).dp),
                color = Orange,
                fontSize = (if (dense) 9f else 11f).sp,
                textAlign = TextAlign.Center
            )
            Spacer(Modifier.height((if (dense) 2f else 10f).dp))
            // Disabled with an empty change handler, the slider only displays progress and ignores
            // touches.
            Slider(
                value = now?.progress ?: 0f,
                onValueChange = { },
                enabled = false,
                colors = SliderDefaults.colors(
                    thumbColor = Orange,
                    activeTrackColor = Orange
                )
            )
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.SpaceBetween,
                verticalAlignment = Alignment.Top
            ) {
                // Elapsed time on the left and track length on the right; either missing formats
                // as 0.0.
                Text(
                    text = formatTime(now?.elapsed ?: 0.0),
                    color = Color.Gray,
                    fontSize = 12.sp
                )
                Text(
                    text = formatTime(now?.track?.duration ?: 0.0),
                    color = Color.Gray,
                    fontSize = 12.sp
                )
            }
        }
    } else {
        // Row height is capped at 170dp when dense, else 360dp, so wide but short screens keep the
        // panel compact.
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .heightIn(max = (if (dense) 170f else 360f).dp),
            horizontalArrangement = Arrangement.spacedBy(28.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            // Weights 1 and 1.5 give the artwork two fifths of the width left after the 28dp gap,
            // kept square and under the same height cap as the row.
            Artwork(
                now?.track?.thumbnail,
                Modifier
                    .weight(1f)
                    .aspectRatio(1f)
                    .heightIn(max = (if (dense) 170f else 360f).dp)
            )
            // The dense flag is passed on so the details scale with the same rules as this panel.
            TrackDetails(
                now,
                playlist,
                Modifier.weight(1.5f),
                dense
            )
        }
    }
}
