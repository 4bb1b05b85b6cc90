/*
 * Tests the chat activity started with "title" and "url" extras: the toolbar title, the URL loaded
 * into the WebView, its settings, and closing by the toolbar arrow or by system back. It also
 * drives the page's permission requests through the WebView's chrome client. Only audio capture is
 * granted, and only while RECORD_AUDIO is among the package's requested permissions; otherwise the
 * request is denied and runtime permissions are requested with code 100, with a toast when any of
 * them is refused.
 */
package com.getui.ai.chat;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.webkit.PermissionRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.TextView;

import com.getui.ai.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class GTAgentWebActivityTest {
  private static final String URL = "http://127.0.0.1/chat/app/agent-1";

  /**
   * setup() runs the activity through onCreate to onResume, so the page has already been loaded
   * when this returns.
   */
  private GTAgentWebActivity open() {
    Intent intent = new Intent(RuntimeEnvironment.getApplication(), GTAgentWebActivity.class)
      .putExtra("title", "智能体").putExtra("url", URL);
    return Robolectric.buildActivity(GTAgentWebActivity.class, intent).setup().get();
  }

  /** A page's request for the microphone and the camera, remembering the answer. */
  private static final class AudioRequest extends PermissionRequest {
    String[] granted;
    boolean denied;

    @Override
    public Uri getOrigin() {
      return Uri.parse(URL);
    }

    @Override
    public String[] getResources() {
      return new String[] {PermissionRequest.RESOURCE_AUDIO_CAPTURE, PermissionRequest.RESOURCE_VIDEO_CAPTURE};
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

  @Test
  public void showsTheChatPageAndCloses() {
    GTAgentWebActivity activity = open();
    assertEquals("智能体", ((TextView) activity.findViewById(R.id.toolbar_title)).getText().toString());
    WebView webView = activity.findViewById(R.id.webView);
    assertEquals(URL, shadowOf(webView).getLastLoadedUrl());
    // JavaScript is on, and mixed content is never allowed, so the page cannot load http resources
    // over https.
    assertTrue(webView.getSettings().getJavaScriptEnabled());
    assertEquals(WebSettings.MIXED_CONTENT_NEVER_ALLOW, webView.getSettings().getMixedContentMode());

    // Tapping the toolbar's back view finishes the activity.
    activity.findViewById(R.id.toolbar_back).performClick();
    assertTrue(activity.isFinishing());

    // A fresh instance, because the first one is already finishing.
    GTAgentWebActivity second = open();
    assertFalse(second.isFinishing());
    second.onBackPressed();
    assertTrue(second.isFinishing());
  }

  @Test
  public void microphoneNeedsBothAudioPermissions() {
    GTAgentWebActivity activity = open();
    WebView webView = activity.findViewById(R.id.webView);
    AudioRequest allowed = new AudioRequest();
    // Calls the chrome client directly, as the WebView would when a page asks for media.
    shadowOf(webView).getWebChromeClient().onPermissionRequest(allowed);
    // Audio and video were asked for, but only audio is granted.
    assertArrayEquals(new String[] {PermissionRequest.RESOURCE_AUDIO_CAPTURE}, allowed.granted);

    // the app no longer holds RECORD_AUDIO: the page is refused and the user is asked
    PackageInfo info = shadowOf(activity.getPackageManager()).getInternalMutablePackageInfo(activity.getPackageName());
    // Removes RECORD_AUDIO from the package's requested permissions, leaving only
    // MODIFY_AUDIO_SETTINGS.
    info.requestedPermissions = new String[] {Manifest.permission.MODIFY_AUDIO_SETTINGS};
    AudioRequest refused = new AudioRequest();
    shadowOf(webView).getWebChromeClient().onPermissionRequest(refused);
    assertTrue(refused.denied);
    String[] asked = shadowOf(activity).getLastRequestedPermission().requestedPermissions;
    // Both audio permissions are requested, in this order.
    assertArrayEquals(new String[] {Manifest.permission.MODIFY_AUDIO_SETTINGS, Manifest.permission.RECORD_AUDIO}, asked);

    // Request code 100 with every permission granted shows no toast.
    activity.onRequestPermissionsResult(100, asked,
      new int[] {PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_GRANTED});
    assertEquals(0, ShadowToast.shownToastCount());
    // A single denied permission shows the toast.
    activity.onRequestPermissionsResult(100, asked,
      new int[] {PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_DENIED});
    assertEquals("请同意语音录入权限", ShadowToast.getTextOfLatestToast());
  }
}
