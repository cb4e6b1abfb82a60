package cz.fenlezo.mobile

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateList
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

private fun selectGroup(g: String, groupDelegate: MutableState<String>) {
    setGroup(groupDelegate, g)
}

private fun testConnection(
    onTest: (ShopConnection, (Boolean, String) -> Unit) -> Unit,
    candidate: ShopConnection,
    testingDelegate: MutableState<Boolean>,
    resultDelegate: MutableState<String>,
) {
    setTesting(testingDelegate, true)
    // The success flag is ignored; only the message is shown, and the testing flag is cleared only
    // when the callback runs.
    onTest(candidate) { _, m ->
        setTesting(testingDelegate, false)
        setResult(resultDelegate, m)
    }
}

private suspend fun loadStates(
    candidate: ShopConnection,
    language: AppLanguage,
    statesDelegate: MutableState<List<OrderState>>,
    statesLoadedDelegate: MutableState<Boolean>,
    statesMessageDelegate: MutableState<String?>,
    loadingStatesDelegate: MutableState<Boolean>,
) {
    // On failure statesLoaded stays false, so the next time a list is opened the fetch is tried
    // again; finally clears the loading flag on both paths.
    try {
        setStates(statesDelegate, fetchOrderStates(candidate, language))
        setStatesLoaded(statesLoadedDelegate, true)
    } catch (e: Exception) {
        setStatesMessage(statesMessageDelegate, e.message)
    } finally {
        setLoadingStates(loadingStatesDelegate, false)
    }
}

private fun toggleIgnoredStates(
    scope: CoroutineScope,
    showIgnoredStatesDelegate: MutableState<Boolean>,
    showFilterStatesDelegate: MutableState<Boolean>,
    statesLoadedDelegate: MutableState<Boolean>,
    loadingStatesDelegate: MutableState<Boolean>,
    statesMessageDelegate: MutableState<String?>,
    candidate: ShopConnection,
    language: AppLanguage,
    statesDelegate: MutableState<List<OrderState>>,
) {
    setShowIgnoredStates(showIgnoredStatesDelegate, !getShowIgnoredStates(showIgnoredStatesDelegate))
    // The ignored and filter lists are mutually exclusive: opening one always closes the other.
    setShowFilterStates(showFilterStatesDelegate, false)
    // The shop's states are fetched only the first time one of the lists is opened
    if (getShowIgnoredStates(showIgnoredStatesDelegate) && !getStatesLoaded(statesLoadedDelegate)) {
        // Loading is set and the old message cleared before the coroutine starts, so the label
        // switches to its loading text at once.
        setLoadingStates(loadingStatesDelegate, true)
        setStatesMessage(statesMessageDelegate, null)
        scope.launch {
            loadStates(candidate, language, statesDelegate, statesLoadedDelegate, statesMessageDelegate, loadingStatesDelegate)
        }
    }
}

@Composable
private fun RowScope.IgnoredStatesButtonLabel(
    language: AppLanguage,
    loadingStatesDelegate: MutableState<Boolean>,
    showIgnoredStatesDelegate: MutableState<Boolean>,
) {
    Text(
        if (getLoadingStates(loadingStatesDelegate) && getShowIgnoredStates(showIgnoredStatesDelegate)) I18n.t(language, "loading_states")
        else I18n.t(language, "load_ignored_states")
    )
}

private fun toggleIgnoredStatus(ignoredStatusIds: SnapshotStateList<Long>, st: OrderState) {
    if (ignoredStatusIds.contains(st.id)) {
        ignoredStatusIds.remove(st.id)
    } else {
        ignoredStatusIds.add(st.id)
    }
}

private fun setIgnoredStatusChecked(ignoredStatusIds: SnapshotStateList<Long>, st: OrderState, checked: Boolean) {
    val id = st.id
    if (checked) {
        // The contains check keeps each id at most once, because remove drops only one occurrence
        // and a duplicate would leave the state still checked.
        if (!ignoredStatusIds.contains(id)) {
            ignoredStatusIds.add(st.id)
        }
    } else {
        // Removing an id that is not in the list leaves it unchanged.
        ignoredStatusIds.remove(id)
    }
}

private fun toggleFilterStates(
    scope: CoroutineScope,
    showFilterStatesDelegate: MutableState<Boolean>,
    showIgnoredStatesDelegate: MutableState<Boolean>,
    statesLoadedDelegate: MutableState<Boolean>,
    loadingStatesDelegate: MutableState<Boolean>,
    statesMessageDelegate: MutableState<String?>,
    candidate: ShopConnection,
    language: AppLanguage,
    statesDelegate: MutableState<List<OrderState>>,
) {
    setShowFilterStates(showFilterStatesDelegate, !getShowFilterStates(showFilterStatesDelegate))
    setShowIgnoredStates(showIgnoredStatesDelegate, false)
    if (getShowFilterStates(showFilterStatesDelegate) && !getStatesLoaded(statesLoadedDelegate)) {
        setLoadingStates(loadingStatesDelegate, true)
        setStatesMessage(statesMessageDelegate, null)
        scope.launch {
            loadStates(candidate, language, statesDelegate, statesLoadedDelegate, statesMessageDelegate, loadingStatesDelegate)
        }
    }
}

@Composable
private fun RowScope.FilterStatesButtonLabel(
    language: AppLanguage,
    loadingStatesDelegate: MutableState<Boolean>,
    showFilterStatesDelegate: MutableState<Boolean>,
) {
    Text(
        if (getLoadingStates(loadingStatesDelegate) && getShowFilterStates(showFilterStatesDelegate)) I18n.t(language, "loading_states")
        else I18n.t(language, "load_filter_states")
    )
}

private fun toggleFilteredStatus(filteredStatusIds: SnapshotStateList<Long>, st: OrderState) {
    if (filteredStatusIds.contains(st.id)) {
        filteredStatusIds.remove(st.id)
    } else {
        filteredStatusIds.add(st.id)
    }
}

private fun setFilteredStatusChecked(filteredStatusIds: SnapshotStateList<Long>, st: OrderState, checked: Boolean) {
    if (checked) {
        if (!filteredStatusIds.contains(st.id)) {
            filteredStatusIds.add(st.id)
        }
    } else {
        filteredStatusIds.remove(st.id)
    }
}

@Composable
private fun SaveShopButton(
    onSave: (ShopConnection) -> Unit,
    ignoredStatusIds: SnapshotStateList<Long>,
    filteredStatusIds: SnapshotStateList<Long>,
    original: ShopConnection?,
    candidate: ShopConnection,
    valid: Boolean,
    language: AppLanguage,
) {
    // For a new shop, original is null and quick status buttons start empty. toSet copies the
    // current lists, so later edits to them do not change the saved connection.
    TextButton(
        onClick = {
            // Quick status buttons are kept from the original connection, they are not edited here
            onSave(
                candidate.copy(
                    ignoredStatusIds = ignoredStatusIds.toSet(),
                    quickStatusIds = original?.quickStatusIds ?: emptyList(),
                    filteredStatusIds = filteredStatusIds.toSet()
                )
            )
        },
        enabled = valid
    ) { Text(I18n.t(language, "save")) }
}

@Composable
private fun CancelShopButton(onDismiss: () -> Unit, language: AppLanguage) {
    TextButton(onClick = onDismiss) { Text(I18n.t(language, "cancel")) }
}
