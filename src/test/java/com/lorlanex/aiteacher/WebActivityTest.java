package com.lorlanex.aiteacher;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.webkit.PermissionRequest;
import android.webkit.WebView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class WebActivityTest {

    private static final String APP_URL = "https://app.example/tutor_web_app_3/index.php?app=socket";

    /** A page's request for devices, remembering the answer. */
    private static final class PageRequest extends PermissionRequest {
        private final Uri origin;
        private final String[] resources;
        String[] granted;
        boolean denied;

        PageRequest(String origin, String... resources) {
            this.origin = Uri.parse(origin);
            this.resources = resources;
        }

        @Override
        public Uri getOrigin() {
            return origin;
        }

        @Override
        public String[] getResources() {
            return resources;
        }

        @Override
        public void grant(String[] resources) {
            granted = resources;
        }

        @Override
        public void deny() {
            denied = true;
        }
    }

    private static WebView webView(WebActivity activity) {
        return activity.findViewById(R.id.webView);
    }

    @Test
    public void withTheMicrophoneAllowedItLoadsTheWebApp() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO);

        WebActivity web = Robolectric.setupActivity(WebActivity.class);

        assertEquals(APP_URL, shadowOf(webView(web)).getLastLoadedUrl());
    }

    @Test
    public void refusedItStillLoadsAndTellsWhereToAllowIt() {
        WebActivity web = Robolectric.setupActivity(WebActivity.class);
        assertNull(shadowOf(webView(web)).getLastLoadedUrl());

        ShadowActivity.PermissionsRequest asked = shadowOf(web).getLastRequestedPermission();
        assertArrayEquals(new String[]{Manifest.permission.RECORD_AUDIO}, asked.requestedPermissions);
        web.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, new int[]{PackageManager.PERMISSION_DENIED});

        assertEquals(APP_URL, shadowOf(webView(web)).getLastLoadedUrl());
        assertTrue(ShadowToast.getTextOfLatestToast().contains("Settings > Apps > AI Teacher > Permissions"));
    }

    @Test
    public void onlyTheAppsOwnOriginGetsAudioCaptureAndNothingMore() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO);
        WebActivity web = Robolectric.setupActivity(WebActivity.class);
        PageRequest own = new PageRequest("https://app.example",
                PermissionRequest.RESOURCE_VIDEO_CAPTURE, PermissionRequest.RESOURCE_AUDIO_CAPTURE);
        PageRequest other = new PageRequest("https://other.example", PermissionRequest.RESOURCE_AUDIO_CAPTURE);

        shadowOf(webView(web)).getWebChromeClient().onPermissionRequest(own);
        shadowOf(webView(web)).getWebChromeClient().onPermissionRequest(other);

        assertArrayEquals(new String[]{PermissionRequest.RESOURCE_AUDIO_CAPTURE}, own.granted);
        assertTrue(other.denied);
        assertNull(other.granted);
    }
}
