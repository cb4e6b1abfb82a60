/*
 * Loads order states for one shop connection on the IO dispatcher, then writes the list, a status
 * message and the loading flag into Compose states the caller owns.
 */
package cz.fenlezo.mobile

import androidx.compose.runtime.MutableState

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

class FilterStatesLoader(private val candidate: ShopConnection, private val language: AppLanguage, private val states: MutableState<List<OrderState>>, private val statesLoaded: MutableState<Boolean>, private val statesMessage: MutableState<String?>, private val loadingStates: MutableState<Boolean>) : suspend (CoroutineScope) -> Unit { override suspend operator fun invoke(scope: CoroutineScope) {
                scope.runCatching {
                    withContext(Dispatchers.IO) { ApiClient.loadStates(candidate) }
                }.onSuccess { loadedStates ->
                    states.value = loadedStates
                        .distinctBy { it.id }
                    // Ids were de-duplicated just above, keeping each first occurrence, so ids 1,
                    // 2, 1 give two states; this flag is set only on success.
                    statesLoaded.value = true
                    statesMessage.value = if (states.value.isEmpty()) I18n.t(language, "no_order_states") else null
                }.onFailure { error ->
                    statesMessage.value = error.message ?: I18n.t(language, "states_load_failed")
                }

                // Runs after either outcome, so loading ends even when the request fails.
                loadingStates.value = false
            } }
