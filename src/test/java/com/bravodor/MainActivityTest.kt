package com.bravodor

import android.Manifest
import android.content.pm.PackageManager
import com.afollestad.materialdialogs.MaterialDialog
import com.bravodor.ui.library.LibraryFragment
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowDialog

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {

    private fun startWithoutPermission(): MainActivity {
        TestHost.defaultLibrary()
        TestHost.bindMusicService()
        return Robolectric.buildActivity(MainActivity::class.java).setup().get().also { TestHost.idle() }
    }

    @Test
    fun askingForStoragePermissionThenGrantedOpensTheLibrary() {
        val activity = startWithoutPermission()
        val dialog = ShadowDialog.getLatestDialog() as MaterialDialog
        assertTrue(dialog.isShowing)
        assertFalse(dialog.cancelable)
        TestHost.grantStorage()
        activity.onRequestPermissionsResult(0, arrayOf(Manifest.permission.WRITE_EXTERNAL_STORAGE), intArrayOf(PackageManager.PERMISSION_GRANTED))
        TestHost.idle()
        assertTrue(activity.supportFragmentManager.fragments.any { it is LibraryFragment })
        assertEquals("Library", activity.supportActionBar!!.title)
    }

    @Test
    fun deniedPermissionClosesTheActivity() {
        val activity = startWithoutPermission()
        activity.onRequestPermissionsResult(0, arrayOf(Manifest.permission.WRITE_EXTERNAL_STORAGE), intArrayOf(PackageManager.PERMISSION_DENIED))
        assertTrue(activity.isFinishing)
    }
}
