/*
 * Checks the mobile-data choice in Settings. Until one is chosen it follows wifiOnly: NOTHING when
 * true, EVERYTHING when false. withMobileData sets the choice and keeps wifiOnly in step with it.
 * holdsBack keeps an item back only on a metered connection, where PHOTOS lets through Kind.PHOTO
 * alone.
 */
package com.obbetia.filamama.backup

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test

class SettingsTest {

    @Test
    fun mobileDataFollowsWifiOnlyUntilChosen() {
        assertEquals(MobileData.NOTHING, Settings().onMobileData)
        assertEquals(MobileData.EVERYTHING, Settings(wifiOnly = false).onMobileData)

        val photos = Settings().withMobileData(MobileData.PHOTOS)
        assertEquals(MobileData.PHOTOS, photos.onMobileData)
        assertFalse(photos.wifiOnly)
        // Choosing NOTHING turns wifiOnly back on, the reverse of the PHOTOS case above.
        val nothing = Settings(wifiOnly = false).withMobileData(MobileData.NOTHING)
        assertEquals(MobileData.NOTHING, nothing.onMobileData)
        assertTrue(nothing.wifiOnly)
    }

    @Test
    fun onlyAMeteredConnectionHoldsBack() {
        // Off a metered connection, no choice holds back any kind.
        for (choice in MobileData.entries) {
            for (kind in Kind.entries) assertFalse(choice.holdsBack(kind, metered = false))
        }
        assertTrue(MobileData.NOTHING.holdsBack(Kind.PHOTO, metered = true))
        assertFalse(MobileData.PHOTOS.holdsBack(Kind.PHOTO, metered = true))
        assertTrue(MobileData.PHOTOS.holdsBack(Kind.VIDEO, metered = true))
        assertTrue(MobileData.PHOTOS.holdsBack(Kind.SOUND, metered = true))
        // An item of no known kind is no photo.
        assertTrue(MobileData.PHOTOS.holdsBack(null, metered = true))
        assertFalse(MobileData.EVERYTHING.holdsBack(Kind.VIDEO, metered = true))
    }
}
