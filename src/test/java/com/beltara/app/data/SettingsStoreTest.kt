package com.beltara.app.data

import android.app.Application
import androidx.test.core.app.ApplicationProvider
import com.beltara.app.data.local.SettingsStore
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class) // SearchViewModel's store needs no app container
class SettingsStoreTest {
    private val store = SettingsStore(ApplicationProvider.getApplicationContext())

    @Test fun searchHistoryKeepsNewestFirstAndCapsAtTen() = runBlocking {
        (1..11).forEach { store.addSearchHistory("k$it") }
        store.addSearchHistory(" k5 ")
        store.addSearchHistory("  ")
        val h = store.searchHistory.first()
        assertEquals(listOf("k5", "k11", "k10", "k9", "k8", "k7", "k6", "k4", "k3", "k2"), h)
        store.clearSearchHistory()
        assertEquals(emptyList<String>(), store.searchHistory.first())
    }
}
