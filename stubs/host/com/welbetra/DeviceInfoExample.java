// The device-info library's example, run here with Robolectric as the device and the WebView
// stand-in running the bundled page's script: mvn -q test -Dtest=DeviceInfoExample (see README).
package com.welbetra;

import com.vellafen.wiztom.host.ScriptWebView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = ScriptWebView.class)
public class DeviceInfoExample {
	@Test
	public void example() throws DeviceInfoException {
		DeviceInfoReader reader = new DeviceInfoReader(RuntimeEnvironment.getApplication());
		System.out.println(reader.getDeviceInfo());
	}
}
