/*
 * Builds the content lambda a scaffold calls with its insets: a column padded by those insets and
 * by the keyboard, holding two bars and a navigation host that fills the rest. The bars and every
 * route share one navigation controller, and navigation begins at the "gate" route. Routes with
 * braces carry path arguments, which the destinations read from the back stack entry they receive.
 */
package com.ralraro.android.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.navigation.NavGraphBuilder
import androidx.navigation.NavHostController
import androidx.navigation.compose.NavHost
import androidx.navigation.compose.composable
import com.ralraro.android.ui.screens.DailyCaptureScreen
import com.ralraro.android.ui.screens.FullProfileScreen
import com.ralraro.android.ui.screens.IgnoredScreen
import com.ralraro.android.ui.screens.SentScreen

/**
 * The app scaffold's content: the brand bar and the loading bar above the navigation graph.
 *
 * @param navController the app's navigation controller
 */
@Composable
internal fun AppRootContent(navController: NavHostController): @Composable (PaddingValues) -> Unit =
    { padding ->
        Column(
            modifier = Modifier.padding(padding).imePadding(),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start,
        ) {
            // Order in the Column is the order on screen, so both bars sit above the graph.
            GlobalBrandBar(navController)
            TopLoadingBar(navController)
            // weight(1f) gives the host all the height the bars leave; the builder is remembered
            // per controller, so recomposition keeps the same graph lambda.
            NavHost(
                navController = navController,
                startDestination = "gate",
                modifier = Modifier.weight(1f),
                builder =
                    remember<NavGraphBuilder.() -> Unit>(navController) {
                        {
                            // Matches startDestination, so this entry is composed first.
                            composable("gate") { gateDestination(navController, it) }
                            composable("auth") { authDestination(navController, it) }
                            composable("verify") { verifyDestination(navController, it) }
                            composable("setup") { setupDestination(navController, it) }
                            composable("home") { homeDestination(navController, it) }
                            // These three screens take only the controller and read no route
                            // arguments.
                            composable("sent") { SentScreen(navController) }
                            composable("ignored") { IgnoredScreen(navController) }
                            composable("dailyCapture") { DailyCaptureScreen(navController) }
                            // For "fullProfile/42" the userId argument is "42"; an absent argument
                            // becomes an empty string, never null.
                            composable("fullProfile/{userId}") { entry ->
                                val userId = entry.arguments?.getString("userId") ?: ""
                                FullProfileScreen(nav = navController, userId = userId)
                            }
                            composable("connProfile/{userId}") {
                                connProfileDestination(navController, it)
                            }
                            // Each brace segment becomes a named argument, so "review/7/42/x"
                            // yields reqId 7, userId 42 and name x for the destination to read.
                            composable("review/{reqId}/{userId}/{name}") {
                                reviewDestination(navController, it)
                            }
                            // The chat route matches only when all four segments are present.
                            composable("chat/{connId}/{name}/{onBreak}/{otherId}") {
                                chatDestination(navController, it)
                            }
                            composable("feedback/{connId}/{mode}/{name}") {
                                feedbackDestination(navController, it)
                            }
                            composable("photo/{url}") { photoDestination(navController, it) }
                        }
                    },
            )
        }
    }
