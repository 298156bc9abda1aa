package com.lorsatia.appsupport.view;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import android.app.Application;
import android.os.Build;
import android.util.AttributeSet;

import androidx.appcompat.app.AppCompatActivity;

import com.lorsatia.appsupport.typeface.TypefaceLoader;
import com.velnovel.android.beta_mdm.R;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class AAUapPermissionViewTest {
    /**
     * Read when the test instance is built, so the value can be restored after each test changes
     * it.
     */
    private final String manufacturer = Build.MANUFACTURER;

    @After
    public void restoreManufacturer() {
        // Put back so later tests see the manufacturer they started with.
        ReflectionHelpers.setStaticField(Build.class, "MANUFACTURER", manufacturer);
    }

    @Test
    public void showsTheCaptionOfTheDeviceStyle() {
        AppCompatActivity activity = Robolectric.buildActivity(AppCompatActivity.class).setup().get();
        AttributeSet bothCaptions = Robolectric.buildAttributeSet()
                .addAttribute(R.attr.uap, "Usage access")
                .addAttribute(R.attr.permission_caption, "Permit usage access")
                .addAttribute(R.attr.permission_caption_samsung, "Allow usage tracking")
                .build();

        AAUapPermissionView nativeView = new AAUapPermissionView(activity, bothCaptions);
        // A non-samsung manufacturer gets the native theme and the generic caption.
        assertEquals(R.style.Uap_Native8, nativeView.themeId);
        assertEquals("Usage access", nativeView.toolbarView.getText().toString());
        assertEquals("Permit usage access", nativeView.permissionCaptionView.getText().toString());
        // assertSame: the view must hold the very object TypefaceLoader returns, not an equal
        // copy.
        assertSame("the caption has the style's regular font", TypefaceLoader.getTypeface(activity, 2), nativeView.permissionCaptionView.getTypeface());

        // Set before building, as each view takes the manufacturer when it is constructed.
        ReflectionHelpers.setStaticField(Build.class, "MANUFACTURER", "samsung");
        AAUapPermissionView samsungView = new AAUapPermissionView(activity, bothCaptions);
        assertEquals(R.style.Uap_Samsung8, samsungView.themeId);
        assertEquals("Allow usage tracking", samsungView.permissionCaptionView.getText().toString());

        AttributeSet samsungCaptionOnly = Robolectric.buildAttributeSet()
                .addAttribute(R.attr.permission_caption_samsung, "Allow usage tracking")
                .build();
        ReflectionHelpers.setStaticField(Build.class, "MANUFACTURER", "Google");
        // With only the samsung caption given, it is shown on a non-samsung device too.
        assertEquals("a single caption shows on any device", "Allow usage tracking",
                new AAUapPermissionView(activity, samsungCaptionOnly).permissionCaptionView.getText().toString());
    }
}
