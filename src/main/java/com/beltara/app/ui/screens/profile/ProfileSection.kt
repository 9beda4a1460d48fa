/*
 * Lists the five sections the profile screen can show.
 */
package com.beltara.app.ui.screens.profile

enum class ProfileSection { HOME, FAVORITES, HISTORY, CREATIONS, PLAYLISTS }
