/*
 * Exercises the service and consultation tabs and the screens they open under Robolectric with the
 * stubbed server. It covers the grids and their downloaded icons, the web screen's url and
 * buttons, the four-level model picker, and the test-drive, maintenance, scratch-report and
 * used-car forms. Forms are filled with Phone helpers and submitted by clicking, then checked by
 * their toast and by the fields of the requests Phone records; pictures come from Gallery.pick.
 * The @After method brings the server back up and settles pending tasks after each test, so a test
 * that turned the server down does not leak into the next.
 */
package com.dorbero.car4s.service;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.widget.GridView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TableRow;
import android.widget.TextView;
import android.widget.ViewFlipper;

import com.dorbero.car4s.CFuwuActivity;
import com.dorbero.car4s.CKeFuActivity;
import com.dorbero.car4s.CXiaoshouActivity;
import com.dorbero.car4s.Gallery;
import com.dorbero.car4s.Phone;
import com.dorbero.car4s.c0403.DGroupActivity;
import com.dorbero.car4s.c0403.R;
import com.dorbero.util.HttpUtil;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class ServiceTest {

	/**
	 * Runs even when a test fails midway, so a server left down is restored.
	 */
	@After
	public void serverUpAndTasksDone() throws InterruptedException {
		Phone.serverDown(false);
		Phone.settle();
	}


	/**
	 * Passes the position also as the row id.
	 */
	private static void tap(GridView grid, int position) {
		grid.performItemClick(grid.getChildAt(position), position, position);
	}




	/** The service grid as the tabs show it before any update reaches it. */
	private static GridView serviceGrid() throws Exception {
		// Six items are awaited because callers tap positions up to 5 by index.
		Phone.configured();
		A_ServiceActivity service = Robolectric.buildActivity(A_ServiceActivity.class).setup().get();
		service.sendBroadcast(new Intent("action_service"));
		GridView grid = (GridView) service.findViewById(R.id.sofecategory_gridView1);
		Phone.waitFor("the grid", () -> grid.getChildCount() == 6);
		return grid;
	}

	@Test
	public void theServiceAndConsultationGridsShowTheUpdateAndOpenTheirScreens() throws Exception {
		Phone.start();
		Phone.configured();
		DGroupActivity tabs = Robolectric.buildActivity(DGroupActivity.class).setup().get();
		ViewFlipper flipper = (ViewFlipper) tabs.findViewById(R.id.viewFlipper1);
		// The fuwu button shows flipper page 1 and zixun below shows page 4; each page holds its
		// own copy of the grid layout, so it is looked up inside that page.
		tabs.findViewById(R.id.fuwu).performClick();
		GridView grid = (GridView) flipper.getChildAt(1).findViewById(R.id.sofecategory_gridView1);
		Phone.waitFor("the service grid", () -> grid.getChildCount() == 6);
		assertEquals("在线售后服务", ((TextView) flipper.getChildAt(1).findViewById(R.id.sofecategory_textView1)).getText().toString());
		View icon = grid.getChildAt(0).findViewById(R.id.softcategory_item_image);
		// After the update the icons are the configuration's, downloaded into imagecache, not the
		// local drawables.
		File downloaded = new File(tabs.getFilesDir(), "imagecache/funcbyweb1_0");
		// getCreatedFromResId is -1 for a bitmap that was not made from a resource, which tells
		// the downloaded icon from a local drawable.
		Phone.waitFor("the downloaded icon", () -> downloaded.exists() && icon.getBackground() instanceof BitmapDrawable
				&& shadowOf(((BitmapDrawable) icon.getBackground()).getBitmap()).getCreatedFromResId() == -1);
		// The downloaded file must match the stub image byte for byte.
		assertArrayEquals(Files.readAllBytes(Paths.get("stubs", "data", "img", "func_215.png")), Files.readAllBytes(downloaded.toPath()));
		assertEquals("试乘试驾", ((TextView) grid.getChildAt(0).findViewById(R.id.softcategory_item_text)).getText().toString());

		// Positions 0 to 3 start these screens in order, and each intent carries its own position
		// as index.
		Class<?>[] targets = { A_TestdrivesActivity.class, A_MaintainActivity.class, A_ScratchActivity.class, A_webActivity.class };
		for (int i = 0; i < targets.length; i++) {
			tap(grid, i);
			Intent intent = Phone.next();
			assertEquals(targets[i].getName(), intent.getComponent().getClassName());
			assertEquals(i, intent.getIntExtra("index", -1));
		}
		tabs.findViewById(R.id.zixun).performClick();
		GridView consultation = (GridView) flipper.getChildAt(4).findViewById(R.id.sofecategory_gridView1);
		Phone.waitFor("the consultation grid", () -> consultation.getChildCount() == 2);
		tap(consultation, 1);
		Intent web = Phone.next();
		assertEquals(A_webActivity.class.getName(), web.getComponent().getClassName());
		assertEquals("用车指南", web.getStringExtra("title"));
		assertEquals("111", web.getStringArrayExtra("forwardfuncid")[0]);
	}

	@Test
	public void theWebPageShowsItsUrlAndItsButtonsOpenTheirScreens() throws Exception {
		// The id from Phone.start is expected as the clentid suffix of every loaded url.
		String id = Phone.start();
		GridView grid = serviceGrid();
		// One row per page: the three forwardfuncid values the intent carries in button order, and
		// the screens those buttons start; null marks a button that closes the web screen instead.
		String[][] pages = { { "2111", "111", "21" }, { "214", "113", "21" }, { "215", "112", "21" } };
		Class<?>[][] targets = { { A_ReleaseResourceActivity.class, CKeFuActivity.class, null },
				{ A_MaintainActivity.class, CFuwuActivity.class, null }, { A_TestdrivesActivity.class, CXiaoshouActivity.class, null } };
		for (int page = 0; page < 3; page++) {
			// The web pages sit at grid positions 3 to 5.
			tap(grid, 3 + page);
			A_webActivity web = Phone.open(A_webActivity.class);
			String url = web.getIntent().getStringExtra("url");
			// The view loads the intent's url with the clentid parameter appended.
			assertEquals(url + "&clentid=" + id, shadowOf((android.webkit.WebView) web.findViewById(R.id.web_for_button_two_webView1)).getLastLoadedUrl());
			TableRow buttons = (TableRow) web.findViewById(R.id.tableRow1);
			assertEquals(3, buttons.getChildCount());
			for (int b = 0; b < 3; b++) {
				assertEquals(pages[page][b], web.getIntent().getStringArrayExtra("forwardfuncid")[b]);
				((LinearLayout) buttons.getChildAt(b)).getChildAt(0).performClick();
				if (targets[page][b] == null) {
					assertTrue(web.isFinishing());
				} else {
					assertEquals(targets[page][b].getName(), Phone.next().getComponent().getClassName());
				}
			}
		}
	}

	@Test
	public void theModelPickerChainReturnsBrandMakerSeriesAndModel() throws Exception {
		Phone.start();
		A_TestdrivesActivity drive = Robolectric.buildActivity(A_TestdrivesActivity.class).setup().get();
		drive.findViewById(R.id.textdrives_button2).performClick();
		// At each level the list is awaited, a row is clicked and the next level is opened; rows
		// picks the first row on three levels and the second on the last.
		Activity[] chain = { Phone.open(A_ModelsAndBrandActivity.class), null, null, null };
		Class<?>[] steps = { A_ModelsAndBrand_MiddleActivity.class, A_ModelsAndBrand_Middle_twoActivity.class, A_ModelsAndBrand_LastActivity.class };
		int[] rows = { 0, 0, 0, 1 };
		for (int i = 0; i < 4; i++) {
			ListView list = (ListView) chain[i].findViewById(R.id.models_and_brand_listView1);
			Phone.waitFor("the list", () -> list.getChildCount() > 1);
			list.performItemClick(list.getChildAt(rows[i]), rows[i], rows[i]);
			if (i < 3) {
				chain[i + 1] = Phone.open(steps[i].asSubclass(Activity.class));
			}
		}
		// Results travel back from the deepest level to the first and then to the booking screen,
		// which shows the four choices joined by slashes.
		for (int i = 3; i > 0; i--) {
			Phone.returnResult(chain[i], chain[i - 1]);
		}
		Phone.returnResult(chain[0], drive);
		assertEquals("丰田/广汽丰田/凯美瑞/2.5V", ((TextView) drive.findViewById(R.id.textdrives_model_text)).getText().toString());
	}

	@Test
	public void theTestDriveBookingRefusesALetterInThePhoneAndSendsTheRest() throws Exception {
		Phone.start();
		A_TestdrivesActivity drive = Robolectric.buildActivity(A_TestdrivesActivity.class).setup().get();
		drive.findViewById(R.id.textdrives_button3).performClick();
		// An empty name is refused first.
		assertEquals("请输入您的姓名", ShadowToast.getTextOfLatestToast());
		Phone.type(drive, R.id.textdrives_editText1, "陈先生");
		Phone.type(drive, R.id.textdrives_editText2, "1380013800a");
		// The month is zero-based, so 5 is sent as 06 in wanttime.
		Phone.pickDate(drive, R.id.textdrives_button5, 2013, 5, 20);
		drive.findViewById(R.id.textdrives_button2).performClick();
		// The picker is skipped: its result is fed to the booking screen directly.
		shadowOf(drive).receiveResult(Phone.next(), Activity.RESULT_OK, new Intent().putExtra("result", "本田/广汽本田/雅阁/2.0EX"));
		drive.findViewById(R.id.textdrives_button3).performClick();
		assertEquals("手机号码必须是数字", ShadowToast.getTextOfLatestToast());
		// Reset so the refusal toast cannot count as the answer checked below.
		ShadowToast.reset();

		Phone.type(drive, R.id.textdrives_editText2, "13800138000");
		Phone.type(drive, R.id.textdrives_editText5, "周末");
		drive.findViewById(R.id.textdrives_button3).performClick();
		assertEquals("提交成功", Phone.toast("the answer"));
		// The only submit that got through is the first request recorded.
		Map<String, String> request = Phone.requests().get(0);
		assertEquals("mv1sendrequest2", request.get("request"));
		assertEquals("陈先生", request.get("customname"));
		assertEquals("2013-06-20", request.get("wanttime"));
		assertEquals("本田/广汽本田/雅阁/2.0EX", request.get("cartype"));
	}

	@Test
	public void theMaintenanceBookingAsksForAPlateAndADateAndSendsTheRest() throws Exception {
		Phone.start();
		A_MaintainActivity maintain = Robolectric.buildActivity(A_MaintainActivity.class).setup().get();
		// With no plate bound, the screen opens with a dialog asking for one.
		assertEquals("请绑定车牌", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
		Phone.type(maintain, R.id.maintain_editText1, "粤A12345");
		maintain.findViewById(R.id.maintain_button3).performClick();
		// A plate alone is refused until a date is picked.
		assertEquals("请选择预约日期", ShadowToast.getTextOfLatestToast());
		ShadowToast.reset();

		Phone.pickDate(maintain, R.id.maintain_Button5, 2013, 6, 1);
		maintain.findViewById(R.id.maintain_Button2).performClick();
		AlertDialog types = ShadowAlertDialog.getLatestAlertDialog();
		// The second item of the type dialog becomes servicestype.
		shadowOf(types).clickOnItem(1);
		Phone.type(maintain, R.id.maintain_editText2, "13800138000");
		maintain.findViewById(R.id.maintain_button3).performClick();
		assertEquals("提交成功", Phone.toast("the answer"));
		Map<String, String> request = Phone.requests().get(0);
		assertEquals("mv1sendrequest1", request.get("request"));
		assertEquals("粤A12345", request.get("carid"));
		assertEquals("2013-07-01", request.get("wanttime"));
		assertEquals("钣金喷漆", request.get("servicestype"));
	}

	/**
	 * Opens the slot's dialog, takes its first item, then has Gallery.pick deliver the named image
	 * to the activity.
	 */
	private static void pick(Activity activity, int slot, String image) throws Exception {
		activity.findViewById(slot).performClick();
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
		Gallery.pick(activity, image);
	}

	@Test
	public void theScratchReportUploadsItsPicturesThenSaysWhenTheServerIsDown() throws Exception {
		Phone.start();
		GridView grid = serviceGrid();
		tap(grid, 2);
		A_ScratchActivity scratch = Phone.open(A_ScratchActivity.class);
		assertEquals("小刮蹭", ((TextView) scratch.findViewById(R.id.scratch_textView1)).getText().toString());
		// Only the first and third slots get pictures, so imgnum is 2.
		pick(scratch, R.id.scratch_imageView1, "func_214.png");
		pick(scratch, R.id.scratch_imageView3, "func_219.png");
		Phone.type(scratch, R.id.scratch_editText1, "左后门小刮痕");
		scratch.findViewById(R.id.scratch_button2).performClick();
		assertEquals("提交成功", Phone.toast("the answer"));
		Map<String, String> request = Phone.requests().get(0);
		assertEquals("mv1sendrequest3", request.get("request"));
		assertEquals("左后门小刮痕", request.get("remark"));
		assertEquals("2", request.get("imgnum"));
		// Imgurl arrives as a bracketed, comma-separated list; the brackets are stripped before
		// splitting.
		String[] urls = request.get("Imgurl").replaceAll("[\\[\\]]", "").split(",");
		assertEquals(2, urls.length);
		for (String url : urls) {
			// Each uploaded url must serve a PNG: the signature's first byte is not valid text and
			// is read back as the replacement character.
			assertTrue(HttpUtil.getRequest(url).startsWith("\uFFFDPNG"));
		}

		// The same submit with the server down ends in the error dialog instead of a toast.
		Phone.serverDown(true);
		scratch.findViewById(R.id.scratch_button2).performClick();
		Phone.waitFor("the error", () -> ShadowAlertDialog.getLatestAlertDialog() != null
				&& "网络异常".equals(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString()));
	}

	@Test
	public void theUsedCarListingRefusesAPriceOver100AndSendsOnlyEachCarsOwnPictures() throws Exception {
		Phone.start();
		Phone.configured();
		A_ReleaseResourceActivity listing = Robolectric.buildActivity(A_ReleaseResourceActivity.class).setup().get();
		Phone.type(listing, R.id.release_resource_editText5, "丰田凯美瑞");
		Phone.pickDate(listing, R.id.release_resource_button3, 2010, 2, 15);
		Phone.type(listing, R.id.release_resource_editText1, "6.5");
		Phone.type(listing, R.id.release_resource_editText2, "150");
		Phone.type(listing, R.id.release_resource_editText3, "陈先生");
		Phone.type(listing, R.id.release_resource_editText4, "13800138000");
		listing.findViewById(R.id.release_resource_button5).performClick();
		// 150 is above the 100.0 limit, so the listing is refused.
		assertEquals("预售价格必须是0.0~100.0之间的数字", ShadowToast.getTextOfLatestToast());
		ShadowToast.reset();

		listing.findViewById(R.id.release_resource_button4).performClick();
		A_ReleasePictureActivity pictures = Phone.open(A_ReleasePictureActivity.class);
		pick(pictures, R.id.release_picture_imageView2, "func_211.png");
		pictures.findViewById(R.id.release_picture_button1).performClick();
		// The picture screen returns four slots in order, with an empty string for each slot left
		// unfilled; only slot 1 (imageView2) is set.
		java.util.ArrayList<String> paths = shadowOf(pictures).getResultIntent().getStringArrayListExtra("imagepath");
		assertEquals(4, paths.size());
		assertEquals("", paths.get(0));
		assertTrue(paths.get(1).endsWith("func_211.png"));
		assertEquals("", paths.get(3));
		Phone.returnResult(pictures, listing);
		Phone.type(listing, R.id.release_resource_editText2, "12.8");
		listing.findViewById(R.id.release_resource_button5).performClick();
		assertEquals("提交成功", Phone.toast("the answer"));
		Map<String, String> request = Phone.requests().get(0);
		assertEquals("mv1sendrequest4", request.get("request"));
		assertEquals("12.8", request.get("wantprice"));
		assertEquals("2010-03-15", request.get("registertime"));
		assertEquals("1", request.get("imgnum"));
		// One url and a trailing comma inside the brackets, matching the single picture.
		assertTrue(request.get("Imgurl").matches("\\[http://upload\\.example:8880/upload/u\\d+\\.png,\\]"));

		// The second listing sends no pictures: imgnum is 0 and Imgurl is an empty list, even
		// though the same screen sent one picture before.
		Phone.type(listing, R.id.release_resource_editText5, "本田雅阁");
		listing.findViewById(R.id.release_resource_button5).performClick();
		assertEquals("提交成功", Phone.toast("the second answer"));
		request = Phone.requests().get(1);
		assertEquals("本田雅阁", request.get("cartype"));
		assertEquals("0", request.get("imgnum"));
		assertEquals("[]", request.get("Imgurl"));
	}
}
