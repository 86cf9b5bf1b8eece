/*
 * Fills the available space with a Box and composes content inside it.
 */
package app.ui

import androidx.compose.foundation.layout.*
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier

@Composable fun MainScaffold(content: @Composable () -> Unit) = Box(Modifier.fillMaxSize()) { content() }
