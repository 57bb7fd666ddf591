package com.lorrelio.onboarding

import com.lorrelio.AppTest
import com.lorrelio.activity.onboarding.LoginActivity
import com.lorrelio.activity.onboarding.SplashActivity
import org.junit.Assert.assertEquals
import org.junit.Test
import org.robolectric.Robolectric

class SessionTest : AppTest() {

    // J02: with no saved account, Splash opens Login.
    @Test
    fun splashWithoutAccountOpensLogin() {
        Robolectric.buildActivity(SplashActivity::class.java).setup()
        assertEquals(LoginActivity::class.java.name, nextStarted().component!!.className)
    }
}
