/*
 * Runs HttpUtil's POST and GET helpers under Robolectric against what Phone starts. It checks that
 * posted form values arrive as sent, that a non-200 reply gives null, and that a refused
 * connection throws ConnectException.
 */
package com.dorbero.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.fail;

import com.dorbero.car4s.Phone;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.net.ConnectException;
import java.util.HashMap;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class HttpUtilTest {

	/**
	 * Brings the server back after each test, because the second test takes it down and any test
	 * that ran afterwards would meet refused connections.
	 */
	@After
	public void serverUp() {
		Phone.serverDown(false);
	}

	@Test
	public void chineseTextAndANullValueArriveAsSent() throws Exception {
		String id = Phone.start();
		Map<String, String> map = new HashMap<String, String>();
		map.put("clientid", id);
		map.put("customname", "陈先生 & 王女士");
		// A null value is still posted, and the check below expects it to arrive as the empty
		// string.
		map.put("remark", null);
		assertEquals("[\"1\"]", HttpUtil.postRequest("http://server.example:8880/com/u0403/mv1sendrequest2.txt", map));
		Map<String, String> request = Phone.requests().get(0);
		// Chinese text, spaces and an ampersand must all survive form encoding and decoding
		// unchanged.
		assertEquals("陈先生 & 王女士", request.get("customname"));
		assertEquals("", request.get("remark"));
	}

	@Test
	public void aReplyOtherThan200IsNullAndARefusedConnectionThrows() throws Exception {
		Phone.start();
		assertNull(HttpUtil.postRequest("http://server.example:8880/com/u0403/nosuchpage", new HashMap<String, String>()));
		assertNull(HttpUtil.getRequest("http://img.example:8880/img/nosuchimage.png"));
		Phone.serverDown(true);
		try {
			HttpUtil.postRequest("http://server.example:8880/com/u0403/mv1checkchat.txt", new HashMap<String, String>());
			fail("expected the refused connection to throw");
		} catch (ConnectException expected) {
		}
	}
}
