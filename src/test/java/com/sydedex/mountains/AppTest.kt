/*
 * Robolectric checks on the app itself: the CrossPromo activity finishes as soon as it is set up,
 * and the packaged resources and manifest give the expected package name, app name, a single
 * declared permission, and the CAS Families version.
 */
package com.sydedex.mountains

import android.content.pm.PackageManager
import com.cleversolutions.ads.android.familiesads.CASFamilies
import com.cleversolutions.targetad.views.CrossPromo
import com.sydedex.mountains.resources.R
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class AppTest {
    @Test
    fun crossPromoFinishesAtOnce() {
        val promo = Robolectric.buildActivity(CrossPromo::class.java).setup().get()
        assertTrue(promo.isFinishing)
    }

    @Test
    fun resourcesNameTheAppAndDeclareItsPermission() {
        val app = RuntimeEnvironment.getApplication()
        assertEquals("com.sydedex.mountains", app.packageName)
        assertEquals("Mountains", app.getString(R.string.app_name))
        val info = app.packageManager.getPackageInfo(app.packageName, PackageManager.GET_PERMISSIONS)
        // single() fails unless exactly one permission is declared.
        assertEquals(Manifest.permission.C2D_MESSAGE, info.permissions!!.single().name)
        assertEquals("2.1.2", CASFamilies.SOLUTION_VERSION)
    }
}
