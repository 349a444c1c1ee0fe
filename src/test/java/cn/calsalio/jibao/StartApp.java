package cn.calsalio.jibao;

import static org.robolectric.Shadows.shadowOf;

import android.webkit.WebView;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** Starts the app as a phone's launcher does, with Robolectric as its host, and prints what shows. */
@RunWith(RobolectricTestRunner.class)
public class StartApp {

	@Test
	public void start() {
		// setup() runs create, start and resume in order, as a launch does; nothing is asserted,
		// only printed.
		MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
		WebView webView = activity.findViewById(R.id.webView1);
		System.out.println("title: " + activity.getTitle());
		System.out.println("loaded: " + shadowOf(webView).getLastLoadedUrl());
	}
}
