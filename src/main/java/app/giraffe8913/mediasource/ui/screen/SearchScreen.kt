/*
 * Search: the query field (suggestions from the local index while typing, pinyin and initials
 * too), submit runs the remote search, and the result grid merges it with local hits.
 */
package app.giraffe8913.mediasource.ui.screen

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.unit.dp
import app.giraffe8913.mediasource.ui.AppViewModel
import app.giraffe8913.mediasource.ui.UiState
import app.giraffe8913.mediasource.ui.theme.MsType
import app.giraffe8913.mediasource.ui.theme.Paper

@Composable
fun SearchScreen(vm: AppViewModel, state: UiState) {
    Column(Modifier.fillMaxSize()) {
        PageTitle("搜索")
        Row(Modifier.padding(horizontal = 16.dp), verticalAlignment = Alignment.CenterVertically) {
            OutlinedTextField(
                value = state.query,
                onValueChange = vm::updateQuery,
                singleLine = true,
                placeholder = { Text("片名、拼音或首字母") },
                keyboardOptions = KeyboardOptions(imeAction = ImeAction.Search),
                keyboardActions = KeyboardActions(onSearch = { vm.search() }),
                modifier = Modifier.weight(1f),
            )
            Chip("搜索", selected = true) { vm.search() }
        }
        state.suggestions.forEach { title ->
            Text(
                title,
                style = MsType.body,
                color = Paper.ink,
                modifier = Modifier.fillMaxWidth().clickable { vm.searchSuggestion(title) }.padding(16.dp, 8.dp),
            )
        }
        if (state.searchLoading) Text("搜索中…", style = MsType.meta, color = Paper.dim, modifier = Modifier.padding(16.dp, 4.dp))
        state.searchError?.let { Text(it, style = MsType.meta, color = Paper.seal, modifier = Modifier.padding(16.dp, 4.dp)) }
        PosterGrid(state.searchItems, onOpen = vm::openDetail)
    }
}
