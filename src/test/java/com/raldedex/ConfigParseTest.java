package com.raldedex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.dorbero.car4s.c0403.DStartActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;

@RunWith(RobolectricTestRunner.class)
public class ConfigParseTest {

	@Test
	public void firstStartParsesTheBundledConfigurationIntoMyApp() {
		Robolectric.buildActivity(DStartActivity.class).create();
		MyApp app = (MyApp) RuntimeEnvironment.getApplication();

		assertEquals("2013-05-21 11:00:00", app.getUpdate());
		assertEquals("4008008080", app.getTel().getTelephone());
		assertTrue(app.getImagpath().getSerpath().startsWith("http://upload.example:8880/"));
		ArrayList<FuncsGroup> groups = app.getFuncsgroup();
		assertEquals(5, groups.size());
		assertEquals("服务", groups.get(1).getName());
		assertEquals("http://img.example:8880/img/tab1_on.png", groups.get(1).getIconbut480());
		// Groups 0 and 2 have empty pages of their own, not the previous group's list.
		assertEquals(0, groups.get(0).getFuncsbyweb_list().size());
		assertEquals(0, groups.get(2).getFuncsbyweb_list().size());
		FuncsByWeb scratch = groups.get(1).getFuncsbyweb_list().get(2);
		assertEquals("219", scratch.getId());
		assertEquals("0", scratch.getInfotype());
		FuncsByWeb web = groups.get(1).getFuncsbyweb_list().get(3);
		assertEquals("1", web.getInfotype());
		assertTrue(web.getUrl().contains("?"));
		assertEquals("2111", web.getButtons_list().get(0).getForwardfuncid());
		assertEquals("发布车源", web.getButtons_list().get(0).getName());
		assertEquals("411", groups.get(3).getFuncsbyweb_list().get(0).getId());
		assertEquals("51", groups.get(4).getFuncsbyweb_list().get(0).getButtons_list().get(0).getForwardfuncid());
	}
}
