/*
 * Robolectric tests that drive MainActivity through its start-up, options menu, WebView link
 * handling, page-title callback and key presses. Each test builds the activity with start() and
 * then checks what the WebView shadow last loaded, the latest dialog or toast, the next started
 * activity or whether the process was killed. Shadow state set before start(), such as phone ids
 * or a missing network, shapes what onCreate does. State set after start() only affects later
 * actions.
 */
package cn.calsalio.jibao;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.os.Process;
import android.telephony.TelephonyManager;
import android.view.KeyEvent;
import android.view.Menu;
import android.webkit.CookieManager;
import android.webkit.WebView;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowProcess;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

	/**
	 * The "|" marks where the device and subscriber ids go. Tests that set no ids expect this
	 * string unchanged.
	 */
	private static final String START = "http://app.example/i-apk.asp?ver=0.99.8218&form=apk|";
	private static final String OFFLINE = "网络断了，请先连接互联网";
	private final Application application = RuntimeEnvironment.getApplication();
	private MainActivity activity;
	private WebView webView;

	/**
	 * setup() runs the activity through creation and resume, so the first page load or offline
	 * dialog has already happened when this returns.
	 */
	private void start() {
		activity = Robolectric.buildActivity(MainActivity.class).setup().get();
		webView = activity.findViewById(R.id.webView1);
	}

	private void goOffline() {
		// A null active network is how these tests make the activity see no connection.
		shadowOf((ConnectivityManager) application.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
	}

	private String loaded() {
		// Null until the WebView has loaded something.
		return shadowOf(webView).getLastLoadedUrl();
	}

	private void assertDialog(String message) {
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(dialog.isShowing());
		assertEquals("快记宝提示", shadowOf(dialog).getTitle().toString());
		assertEquals(message, shadowOf(dialog).getMessage().toString());
	}

	private Intent follow(String url) {
		// Asserts that the client consumes the URL, then returns the intent it started, or null
		// when it started none.
		assertTrue(shadowOf(webView).getWebViewClient().shouldOverrideUrlLoading(webView, url));
		return shadowOf(application).getNextStartedActivity();
	}

	@Test
	public void startOnlineLoadsStartPageWithPhoneIds() {
		TelephonyManager telephony = (TelephonyManager) application.getSystemService(Context.TELEPHONY_SERVICE);
		shadowOf(telephony).setDeviceId("860000000000001");
		shadowOf(telephony).setSubscriberId("460000000000001");
		start();
		// Device "860000000000001" and subscriber "460000000000001" replace the "|", joined by a
		// "|".
		assertEquals(START.replace("|", "860000000000001|460000000000001"), loaded());
		assertTrue(webView.getSettings().getJavaScriptEnabled() && webView.getSettings().getBuiltInZoomControls());
	}

	@Test
	public void startOfflineLoadsNothingAndItsButtonEndsTheProcess() {
		goOffline();
		start();
		assertNull(loaded());
		assertDialog("请先连接互联网");
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		// The kill is checked only after posted main-thread work has run.
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(ShadowProcess.wasKilled(Process.myPid()));
	}

	@Test
	public void menuLoadsPagesOnline() {
		start();
		Menu menu = new RoboMenu(activity);
		assertTrue(activity.onCreateOptionsMenu(menu));
		assertEquals("我的", menu.findItem(R.id.action_menu2).getTitle().toString());
		shadowOf(activity).clickMenuItem(R.id.action_menu2);
		assertEquals("http://app.example/wo/?ver=0.99.8218", loaded());
		shadowOf(activity).clickMenuItem(R.id.action_jibao);
		assertEquals(START, loaded());
	}

	@Test
	public void menuOfflineWarnsAndLoadsNothing() {
		start();
		// Going offline after start() lets the start page load first, so the offline click must
		// leave START as the last load.
		goOffline();
		shadowOf(activity).clickMenuItem(R.id.action_menu2);
		assertDialog(OFFLINE);
		assertEquals(START, loaded());
	}

	@Test
	public void menuExitEndsTheProcess() {
		start();
		shadowOf(activity).clickMenuItem(R.id.action_exit);
		assertTrue(ShadowProcess.wasKilled(Process.myPid()));
	}

	@Test
	public void phoneAndSystemLinksStartActivities() {
		start();
		Intent dial = follow("tel:10086");
		assertEquals(Intent.ACTION_DIAL, dial.getAction());
		assertEquals("tel:10086", dial.getDataString());
		// The query's body value becomes the sms_body extra, and the scheme is rewritten to smsto.
		Intent sms = follow("sms:13800138000?body=你好");
		assertEquals(Intent.ACTION_SENDTO, sms.getAction());
		assertEquals("smsto:13800138000", sms.getDataString());
		assertEquals("你好", sms.getStringExtra("sms_body"));
		Intent bare = follow("sms:10086");
		assertEquals("smsto:10086", bare.getDataString());
		// With no body query, the extra is still set, as an empty string.
		assertEquals("", bare.getStringExtra("sms_body"));
		for (String url : new String[] {"http://app.example/a.apk", "alipays://platformapi/startapp", "http://app.example/faxian/"}) {
			Intent view = follow(url);
			assertEquals(Intent.ACTION_VIEW, view.getAction());
			assertEquals(url, view.getDataString());
		}
		// From here an intent that no activity resolves makes startActivity fail. The activity
		// must then start nothing and keep the current page.
		shadowOf(application).checkActivities(true);
		assertNull(follow("alipays://platformapi/startapp"));
		assertEquals(START, loaded());
	}

	@Test
	public void clearCacheLinkRemovesCookiesThenLoads() {
		start();
		CookieManager.getInstance().setCookie("http://app.example", "user=1");
		// This URL starts no activity. It clears cookies and then loads in the WebView itself.
		assertNull(follow("http://app.example/clearWebViewCache.asp"));
		assertNull(CookieManager.getInstance().getCookie("http://app.example"));
		assertEquals("http://app.example/clearWebViewCache.asp", loaded());
	}

	@Test
	public void otherLinksLoadOnlineAndWarnOffline() {
		start();
		assertNull(follow("http://app.example/list.asp"));
		assertEquals("http://app.example/list.asp", loaded());
		goOffline();
		// Offline, the link is neither loaded nor handed to another app. A toast is shown instead,
		// so list.asp stays the last load.
		assertNull(follow("http://app.example/other.asp"));
		assertEquals("http://app.example/list.asp", loaded());
		assertEquals(OFFLINE, ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void pageTitleBecomesActivityTitle() {
		start();
		shadowOf(webView).getWebChromeClient().onReceivedTitle(webView, "我的账本");
		assertEquals("我的账本", activity.getTitle().toString());
	}

	@Test
	public void firstBackPressWarnsAndOtherKeysGoToActivity() {
		start();
		// Keys other than Back are not consumed and show no toast.
		assertFalse(activity.onKeyDown(KeyEvent.KEYCODE_A, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_A)));
		assertNull(ShadowToast.getLatestToast());
		// The first Back press is consumed and only warns. The activity keeps running.
		assertTrue(activity.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
		assertEquals("再按一次退出快记宝", ShadowToast.getTextOfLatestToast());
		assertFalse(activity.isFinishing());
	}
}
