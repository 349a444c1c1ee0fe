/*
 * Hosts a single WebView that shows the service's pages and checks for a connection before each
 * load. The app opens the main page at startup and lets the options menu switch between two pages.
 * MyWebViewClient handles every link the page follows: phone, SMS, APK and other external links go
 * to system apps, and the rest load in place only while the device is online. MyWebChromeClient
 * copies each page title into the activity title. A double press of Back within two seconds ends
 * the process.
 */
package cn.calsalio.jibao;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Bundle;
import android.telephony.TelephonyManager;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.webkit.CookieManager;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Toast;

public class MainActivity extends Activity {

	public Dialog webview;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_main);
		try {
			ConnectivityManager manger = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
			NetworkInfo info = manger.getActiveNetworkInfo();
			// With no active network at startup, nothing is loaded and the dialog offers only a
			// button that kills the process, so the app cannot stay open offline.
			if (info != null && info.isConnected()) {
					loadJibao();

			} else {
				AlertDialog.Builder message = new AlertDialog.Builder(this);
				message.setTitle("快记宝提示");
				message.setMessage("请先连接互联网");
				message.setPositiveButton("确定", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						android.os.Process.killProcess(android.os.Process.myPid());
					}
				});
				AlertDialog dialog = message.create();
				dialog.show();
			}
		} catch (Exception e) {
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.main, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		int id = item.getItemId();
		try {
			ConnectivityManager manger = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
			NetworkInfo info = manger.getActiveNetworkInfo();
			if (info != null && info.isConnected()) {
				// Both page loads need a connection; offline, the dialog below just dismisses on
				// tap and the current page stays.
				if (id == R.id.action_jibao) {
					loadJibao();
				}
				if (id == R.id.action_menu2) {
					loadMyPage();
				}
			} else {
				AlertDialog.Builder message = new AlertDialog.Builder(this);
				message.setTitle("快记宝提示");
				message.setMessage("网络断了，请先连接互联网");
				message.setPositiveButton("确定", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
					}
				});
				AlertDialog dialog = message.create();
				dialog.show();
			}
		} catch (Exception e) {
		}
		// Checked outside the connectivity test so Exit works even with no network.
		if (id == R.id.action_exit) {
			android.os.Process.killProcess(android.os.Process.myPid());
		}
		return super.onOptionsItemSelected(item);
	}

	@SuppressLint("SetJavaScriptEnabled")
	public void loadJibao() {
		TelephonyManager mTelephonyMgr = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
		String myimei = mTelephonyMgr.getDeviceId();
		String myimsi = mTelephonyMgr.getSubscriberId();
		// Missing IDs become empty strings so the URL never contains the text "null".
		if (myimei == null) {
			myimei = "";
		}
		if (myimsi == null) {
			myimsi = "";
		}
		WebView myWebView = findViewById(R.id.webView1);
		// Both IDs are appended straight after the query's last value, separated by "|", so the
		// server receives them as one combined parameter.
		myWebView.loadUrl("http://app.example/i-apk.asp?ver=0.99.8218&form=apk" + myimei + "|" + myimsi);
		myWebView.requestFocusFromTouch();
		WebSettings websettings = myWebView.getSettings();
		websettings.setJavaScriptEnabled(true);
		websettings.setJavaScriptCanOpenWindowsAutomatically(true);
		websettings.setUseWideViewPort(true);
		websettings.setLoadWithOverviewMode(true);
		websettings.setBuiltInZoomControls(true);
		websettings.setSupportZoom(true);
		// New client instances are attached on every call, replacing any set by the other load
		// method.
		myWebView.setWebViewClient(new MyWebViewClient());
		myWebView.setWebChromeClient(new MyWebChromeClient());
	}

	@SuppressLint("SetJavaScriptEnabled")
	public void loadMyPage() {
		WebView myWebView = findViewById(R.id.webView1);
		myWebView.loadUrl("http://app.example/wo/?ver=0.99.8218");
		myWebView.requestFocusFromTouch();
		WebSettings websettings = myWebView.getSettings();
		websettings.setJavaScriptEnabled(true);
		websettings.setJavaScriptCanOpenWindowsAutomatically(true);
		websettings.setUseWideViewPort(true);
		websettings.setLoadWithOverviewMode(true);
		websettings.setBuiltInZoomControls(true);
		websettings.setSupportZoom(true);
		myWebView.setWebViewClient(new MyWebViewClient());
		myWebView.setWebChromeClient(new MyWebChromeClient());
	}

	/**
	 * Takes over all link navigation: shouldOverrideUrlLoading always returns true, so the WebView
	 * never loads a URL itself and only the explicit view.loadUrl calls below navigate.
	 */
	private class MyWebViewClient extends WebViewClient{

		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url) {
			//继承WebViewClient抽象类，WebViewClient类的作用将网页的一系列动作同步到浏览器上
			//覆写shouldOverrideUrlLoading()可以实现webView监听上打开的url，并可在其中添加对下载链接的拦截处理
			int flag=0;
			if (url != null) {
				String urlStart = url.substring(0, 3);  //获取访问的url前3个字符
				if("tel".equals(urlStart)){  //电话拦截
					flag=1;
				}
				if("sms".equals(urlStart)){  //短信拦截
					flag=2;
				}
				// Checks run in order and later matches overwrite earlier ones, so an SMS link
				// ending in ".apk" gets flag 3, and a cache-clear URL gets 4 whatever else it
				// matches.
				if(url.endsWith(".apk")){ //下载拦截
					flag=3;
				}
				if(url.contains("alipays://platformapi")){ //支付宝拦截
					flag=3;
				}
				if(url.contains("faxian")){
					flag=3;
				}
				if(url.contains("clearWebViewCache.asp")){ //清理WebView的cookie
					flag=4;
				}
			}

			switch (flag) {
			case 0:
				try {
					ConnectivityManager manger = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
					NetworkInfo info = manger.getActiveNetworkInfo();
					if (info != null && info.isConnected()) {
						// Ordinary links load in the same view only while a network is active;
						// otherwise a toast is shown and the page stays where it is.
						view.loadUrl(url);
					}else{
						Toast.makeText(getApplicationContext(), "网络断了，请先连接互联网",  Toast.LENGTH_SHORT).show();
					}
				} catch (Exception e) {
				}

				break;
				
			case 1:
				//打电话
				Intent dialIntent =  new Intent(Intent.ACTION_DIAL, Uri.parse(url));
				startActivity(dialIntent);
				break;
				
			case 2:
				//发短信：从url的固定位置截取号码和短信内容
				String phoneNumber = url.substring(4,Math.min(15,url.length()));
				String content = url.length() > 21 ? url.substring(21,url.length()) : "";
				Intent smsIntent = new Intent(Intent.ACTION_SENDTO, Uri.parse("smsto:"+phoneNumber));
				smsIntent.putExtra("sms_body", content);  
				startActivity(smsIntent);
				break;

			case 3:
				//交给系统打开（下载APK等）
				Intent viewIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
				try {
					startActivity(viewIntent);
				} catch (ActivityNotFoundException e) {
				}
				break;
				
			case 4:
				//清除WebView的cookie
				CookieManager.getInstance().removeAllCookie();
				view.loadUrl(url);
				break;

			}

			return true;
		}

	}
	private class MyWebChromeClient extends WebChromeClient {
		  // 覆盖获取标题事件
        @Override
        public void onReceivedTitle(WebView view, String title) { // 获得网页的标题
                MainActivity.this.setTitle(title);
        }
}
	/**
	 * Time of the last Back press that showed the exit toast. Starting at 0 makes the first press
	 * always show the toast.
	 */
	private long exitTime = 0;

	// 两秒内再按一次返回键退出
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean flag = false;
		if ((keyCode == KeyEvent.KEYCODE_BACK) && (event.getAction() == KeyEvent.ACTION_DOWN)) {
			// For example, a press at time t shows the toast and records t; a second press at
			// t+1500 ms finishes and exits, while one at t+2500 ms shows the toast again.
			if ((System.currentTimeMillis() - exitTime) > 2000) {
				Toast.makeText(getApplicationContext(), "再按一次退出快记宝",  Toast.LENGTH_SHORT).show();
				exitTime = System.currentTimeMillis();
			} else {
				finish();
				System.exit(0);
			}
			flag = true;
		} else {
			flag = super.onKeyDown(keyCode, event);
		}
		return flag;
	}

}
