/*
 * Checks configuration handling in three ways. Creating DStartActivity must fill MyApp from the
 * bundled configuration, and PullParseService must parse a small XML containing groups with and
 * without pages. A long text written through ConfigurationFiles must read back whole.
 */
package com.raldedex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.dorbero.car4s.c0403.DStartActivity;
import com.dorbero.car4s.util.ConfigurationFiles;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;

@RunWith(RobolectricTestRunner.class)
public class ConfigParseTest {

	@Test
	public void firstStartParsesTheBundledConfigurationIntoMyApp() {
		// Only create() is driven here; the assertions then read whatever that step left in MyApp.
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
		// Entries 2 and 3 of group 1 cover both infotype values, 0 and 1, and only the second is
		// checked for a URL and buttons.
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

	@Test
	public void aGroupWithoutAPageHasNoFunctionsAndAConfigurationWithoutButtonsParses() throws Exception {
		String xml = "<config><version><update>2013-06-01 12:30:00</update></version><funcs>"
				+ "<group><name>服务</name><page><funcbyweb><func_id>215</func_id></funcbyweb></page></group>"
				+ "<group><name>救援</name></group></funcs></config>";
		MyApp app = (MyApp) RuntimeEnvironment.getApplication();
		PullParseService parser = new PullParseService(app, app);
		parser.parseDateSource(new ByteArrayInputStream(xml.getBytes(StandardCharsets.UTF_8)));
		parser.initmyapp1();
		assertEquals("215", app.getFuncsgroup1().get(0).getFuncsbyweb_list().get(0).getId());
		// A group with no page element leaves its function list null rather than empty, unlike
		// bundled groups 0 and 2, whose empty pages give empty lists.
		assertNull(app.getFuncsgroup1().get(1).getFuncsbyweb_list());
	}

	@Test
	public void aConfigurationFileLongerThanOneReadReadsBackWhole() {
		// One ASCII letter and 600 two-character words give 1201 characters, or 1 + 1200 × 3 =
		// 3601 bytes in UTF-8, enough to need more than one read.
		StringBuilder text = new StringBuilder("a");
		for (int i = 0; i < 600; i++) {
			text.append("配置");
		}
		ConfigurationFiles file = new ConfigurationFiles(RuntimeEnvironment.getApplication(), "long.txt");
		file.write(text.toString());
		// read() returns the text with a line separator appended, so the expected value adds one.
		assertEquals(text + System.lineSeparator(), file.read());
	}
}
