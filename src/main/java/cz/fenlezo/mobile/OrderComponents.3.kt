package cz.fenlezo.mobile

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

// State accessors used by the shop dialog, and the dialog's title composable.
private fun getName(name:MutableState<String>) = name.value

/**
 * Each setter writes through the MutableState holder, so composables reading that value are
 * recomposed.
 */
private fun setName(name:MutableState<String>, value:String) {
    name.value = value
}

private fun getUrl(url:MutableState<String>) = url.value

private fun setUrl(url:MutableState<String>, value:String) {
    url.value = value
}

private fun getToken(token:MutableState<String>) = token.value

private fun setToken(token:MutableState<String>, value:String) {
    token.value = value
}

private fun getColor(color:MutableState<String>) = color.value

private fun setColor(color:MutableState<String>, value:String) {
    color.value = value
}

private fun getGroup(group:MutableState<String>) = group.value

private fun setGroup(group:MutableState<String>, value:String) {
    group.value = value
}

private fun getTesting(testing:MutableState<Boolean>) = testing.value

private fun setTesting(testing:MutableState<Boolean>, value:Boolean) {
    testing.value = value
}

private fun getResult(result:MutableState<String>) = result.value

private fun setResult(result:MutableState<String>, value:String) {
    result.value = value
}

/**
 * Unlike the dialog field accessors, the state list accessors are internal, so other code in this
 * module can set the list, the loading and loaded flags and the message.
 */
internal fun getStates(states:MutableState<List<OrderState>>) = states.value

internal fun setStates(states:MutableState<List<OrderState>>, value:List<OrderState>) {
    states.value = value
}

private fun getLoadingStates(loadingStates:MutableState<Boolean>) = loadingStates.value

internal fun setLoadingStates(loadingStates:MutableState<Boolean>, value:Boolean) {
    loadingStates.value = value
}

private fun getStatesLoaded(statesLoaded:MutableState<Boolean>) = statesLoaded.value

internal fun setStatesLoaded(statesLoaded:MutableState<Boolean>, value:Boolean) {
    statesLoaded.value = value
}

private fun getStatesMessage(statesMessage:MutableState<String>) = statesMessage.value

internal fun setStatesMessage(statesMessage:MutableState<String>, value:String) {
    statesMessage.value = value
}

private fun getShowIgnoredStates(showIgnoredStates:MutableState<Boolean>) = showIgnoredStates.value

private fun setShowIgnoredStates(showIgnoredStates:MutableState<Boolean>, value:Boolean) {
    showIgnoredStates.value = value
}

private fun getShowFilterStates(showFilterStates:MutableState<Boolean>) = showFilterStates.value

private fun setShowFilterStates(showFilterStates:MutableState<Boolean>, value:Boolean) {
    showFilterStates.value = value
}

@Composable
private fun ShopDialogTitle(language:AppLanguage, original:ShopConnection?) {
    // A null original means a shop is being added. Any non-null connection selects the edit title,
    // even one whose fields are empty. Both keys are looked up in the given language.
    Text(I18n.t(language, if (original == null) "add_shop_title" else "edit_shop_title"))
}
