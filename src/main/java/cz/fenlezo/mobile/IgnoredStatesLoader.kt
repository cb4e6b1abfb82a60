/*
 * Fetches order states for a shop connection off the main thread and publishes the outcome into
 * caller-owned Compose states.
 */
package cz.fenlezo.mobile

import androidx.compose.runtime.MutableState

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

class IgnoredStatesLoader(private val candidate: ShopConnection, private val language: AppLanguage, private val states: MutableState<List<OrderState>>, private val statesLoaded: MutableState<Boolean>, private val statesMessage: MutableState<String?>, private val loadingStates: MutableState<Boolean>) : suspend (CoroutineScope) -> Unit { override suspend operator fun invoke(scope: CoroutineScope) {
                scope.runCatching {
                    withContext(Dispatchers.IO) { ApiClient.loadStates(candidate) }
                }.onSuccess { loadedStates ->
                    states.value = loadedStates
                        .distinctBy { it.id }
                    // On failure neither this flag nor the list changes; before it, duplicate ids
                    // were dropped keeping the first, so ids 3, 3, 4 leave two states.
                    statesLoaded.value = true
                    // An empty list shows a localized notice, while a non-empty one clears any
                    // earlier message.
                    statesMessage.value = if (states.value.isEmpty()) I18n.t(language, "no_order_states") else null
                }.onFailure { error ->
                    statesMessage.value = error.message ?: I18n.t(language, "states_load_failed")
                }

                // Cleared on success and on failure alike.
                loadingStates.value = false
            } }
