package nl.pelverex.sofiawallet

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable

// Rendert de transactie-rij voor het item op deze index.
internal class HistoryItemContent(private val items: List<HistoryItem>) : @Composable (LazyItemScope, Int) -> Unit {
    /**
     * The LazyItemScope is ignored. Index must lie within items, or items[index] throws.
     */
    @Composable
    override fun invoke(scope: LazyItemScope, index: Int) = HistoryRow(items[index])
}
