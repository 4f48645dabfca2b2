package com.welbetra;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.content.Context;

import com.vellafen.wiztom.host.ScriptWebView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
public class DeviceInfoTest {
	final Context context = RuntimeEnvironment.getApplication();

	@Test
	@Config(shadows = ScriptWebView.class)
	public void payloadHasThePagesFieldsAndTheDevicesButNoIdentifiers() throws Exception {
		String[] f = new DeviceInfoReader(context).getDeviceInfo().split(";", -1);
		assertEquals(92, f.length);
		assertEquals("page", f[0]);
		assertEquals("018", f[1]);
		assertTrue(f[2].startsWith("Mozilla/5.0%20"));
		assertEquals("320", f[5]);
		assertEquals("robolectric", f[29]);
		assertEquals("false", f[83]);
		for (int i = 88; i <= 91; i++)
			assertEquals("", f[i]);
	}

	@Test
	public void mergeKeepsPageValuesEscapesAndSkipsMissingSlots() {
		String[] page = new String[80];
		java.util.Arrays.fill(page, "");
		page[29] = "mine";
		String[] f = DeviceInfoCollector.buildPayload(context, String.join(";", page), false).split(";", -1);
		assertEquals("mine", f[29]);
		assertEquals(DeviceInfoCollector.urlEncode(android.os.Build.DISPLAY), f[31]);
		assertEquals("a%20b%3B%u20AC@*_+-./", DeviceInfoCollector.urlEncode("a b;\u20ac@*_+-./"));
		assertEquals(14, DeviceInfoCollector.buildPayload(context, "x;y", false).split(";", -1).length);
	}

	@Test
	public void webViewThatRunsNoScriptTimesOut() {
		try {
			new DeviceInfoReader(context).getDeviceInfo();
			fail();
		} catch (DeviceInfoException e) {
			assertFalse(e.getMessage().isEmpty());
			assertEquals("Timeout while collecting JSC payload", e.getMessage());
		}
	}
}
