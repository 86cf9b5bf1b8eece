/*
 * Wraps Lottie's animateLottieCompositionAsState with its defaults, giving playback progress as
 * Compose state.
 */
package app.lottie

import androidx.compose.runtime.Composable
import com.airbnb.lottie.LottieComposition
import com.airbnb.lottie.compose.animateLottieCompositionAsState

@Composable fun animatedLoadingProgress(composition: LottieComposition?) = animateLottieCompositionAsState(composition)
