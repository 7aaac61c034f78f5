/*
 * Drives PurchaseList inside a real activity under Robolectric, with the SIM operator and network
 * faked through shadows, and records every callback the game would get as a string. Each test goes
 * through open, which sets the fakes, builds and shows the list, then idles the main looper so
 * queued toasts and view changes have run before anything is checked. Taps go through
 * performClick, and the recorded strings are compared as one ordered list, so an extra, missing or
 * reordered callback fails. Pay taps are spaced on the fake clock because ButtonClickCheck keeps
 * its last accepted time in a static field.
 */
package com.cyledor.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.os.SystemClock;
import android.telephony.TelephonyManager;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.evtetec.Mickey_Google.ActivitySkuGoogle;
import com.evtetec.wheremymickey.R;

import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

/** Opens the carrier purchase dialog as a game does and taps its buttons. */
@RunWith(RobolectricTestRunner.class)
public class PurchaseListTest {
	private Activity game;
	private Dialog dialog;
	/**
	 * Filled in call order as "goPay <item> <payType>" or "notPay <item>", so tests compare the
	 * exact sequence.
	 */
	private final List<String> calls = new ArrayList<String>();

	private final IPurchaseListCallBack callBack = new IPurchaseListCallBack() {
		@Override
		public void goPay(String itemID, int payType) {
			calls.add("goPay " + itemID + " " + payType);
		}

		@Override
		public void notPay(String itemID) {
			calls.add("notPay " + itemID);
		}
	};

	@Before
	public void setUp() {
		// The fake clock starts near zero: move it past the double-tap interval, as on a device.
		SystemClock.sleep(1000);
		game = Robolectric.buildActivity(ActivitySkuGoogle.class).setup().get();
		dialog = new Dialog(game);
	}

	private void open(String itemID, String simOperator, boolean network) {
		// The operator and network are set before the PurchaseList is built, so showView runs with
		// them in place; network true leaves the default connection untouched.
		shadowOf((TelephonyManager) game.getSystemService(Context.TELEPHONY_SERVICE)).setSimOperator(simOperator);
		if (!network) {
			shadowOf((ConnectivityManager) game.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
		}
		new PurchaseList(itemID, game, dialog, new HandlerUtilForToast(game), callBack).showView();
		// HandlerUtilForToast posts to the main looper, so toasts sent through it appear only
		// after this idle.
		shadowOf(Looper.getMainLooper()).idle();
	}

	private String text(int id) {
		return ((TextView) dialog.findViewById(id)).getText().toString();
	}

	private void tap(int id) {
		// performClick returns true only when a click listener is set, so this also fails on a
		// button with no handler.
		assertTrue(dialog.findViewById(id).performClick());
	}

	@Test
	public void knownSimShowsOperatorViewAndEachButtonReachesTheGame() {
		open("2206604", "46000", true);

		assertTrue(dialog.isShowing());
		assertEquals("是否购买米奇系列？", text(R.id.p_item_info));
		assertEquals("商品：购买米奇系列", text(R.id.p_item_tv));
		assertEquals("价格：6元", text(R.id.p_item_cost_tv));
		assertEquals("支付6元购买米奇系列", text(R.id.p_purchase));
		ImageView logo = (ImageView) dialog.findViewById(R.id.p_operator_img);
		assertEquals(R.drawable.p_logo_cmcc, shadowOf(logo.getDrawable()).getCreatedFromResId());

		tap(R.id.p_purchase);
		tap(R.id.p_more);
		assertEquals("6元购买米奇系列，请选择支付方式", text(R.id.pm_info_tv));
		// Puts this pay tap 1000 ms after the accepted p_purchase tap, past ButtonClickCheck's 500
		// ms interval.
		SystemClock.sleep(1000);
		tap(R.id.pm_btn_yeepay_2);
		tap(R.id.pm_back);
		assertEquals("价格：6元", text(R.id.p_item_cost_tv));
		tap(R.id.p_close);

		// 1 comes from the operator view's purchase button for operator code 1, 63 from
		// pm_btn_yeepay_2, and pm_back adds no callback.
		assertEquals(List.of("goPay 2206604 1", "goPay 2206604 63", "notPay 2206604"), calls);
	}

	@Test
	public void withoutSimTheChooseViewOpensWithBackHidden() {
		// An empty operator code opens the choose view directly, and there pm_back is invisible.
		open("2206612", "", true);

		assertEquals("4元购买高飞系列，请选择支付方式", text(R.id.pm_info_tv));
		assertEquals(View.INVISIBLE, dialog.findViewById(R.id.pm_back).getVisibility());
		tap(R.id.pm_btn_alipay);
		tap(R.id.pm_close);
		assertEquals(List.of("goPay 2206612 4", "notPay 2206612"), calls);
	}

	@Test
	public void withoutNetworkMoreIsHiddenOrOnlyToastsShow() {
		open("2206612", "46001", false);
		assertTrue(ShadowToast.showedToast("当前网络连接异常，无法使用更多支付方式"));
		assertEquals(View.GONE, dialog.findViewById(R.id.p_more).getVisibility());
		ImageView logo = (ImageView) dialog.findViewById(R.id.p_operator_img);
		assertEquals(R.drawable.p_logo_un, shadowOf(logo.getDrawable()).getCreatedFromResId());
		// The next open reuses this dialog, so it is dismissed first.
		dialog.dismiss();

		open("2206612", "", false);
		assertTrue(ShadowToast.showedToast("无法购买，请插入sim卡或连接网络！"));
		// With neither SIM nor network only a toast appears: the dialog is never shown and no
		// callback is made.
		assertFalse(dialog.isShowing());
		assertTrue(calls.isEmpty());
	}

	@Test
	public void aFastSecondTapOnAPayButtonIsDropped() {
		open("2206604", "46003", true);
		tap(R.id.p_purchase);
		SystemClock.sleep(100);
		// 100 ms after the accepted tap gives a gap of 100, inside 0 < gap < 500, so
		// ButtonClickCheck drops it; with no sleep the gap would be 0 and the tap would count.
		tap(R.id.p_purchase);
		SystemClock.sleep(1000);
		tap(R.id.p_purchase);
		// Only the first and third taps reach the game, both with payType 2 for operator 46003.
		assertEquals(List.of("goPay 2206604 2", "goPay 2206604 2"), calls);
	}

	@Test
	public void simOperatorCodes() {
		TelephonyManager tel = (TelephonyManager) game.getSystemService(Context.TELEPHONY_SERVICE);
		String[] operators = {"46000", "46002", "46003", "46001", "31026", ""};
		// 46000 and 46002 both give 1, 46003 gives 2, 46001 gives 3, an unlisted code gives -2 and
		// an empty one -1; the operator is the assertion message, so a failure names it.
		int[] codes = {1, 1, 2, 3, -2, -1};
		for (int i = 0; i < operators.length; i++) {
			shadowOf(tel).setSimOperator(operators[i]);
			assertEquals(operators[i], codes[i], SIMOperator.getSIMOperator(game));
		}
	}

	@Test
	public void preferencesKeepDefaultsUntilStored() {
		PreferenceInfoUtil prefs = PreferenceInfoUtil.sharePreferenceInfoUtil(game);
		// Before anything is saved the getters return 0 and 5; the saved values are then read back
		// through another sharePreferenceInfoUtil call.
		assertEquals(0, prefs.getConfigruationVersion());
		assertEquals(5, prefs.getCmccMMPurchase());
		prefs.saveConfigruationVersion(7);
		prefs.setCmccMMPurchase(1);
		assertEquals(7, PreferenceInfoUtil.sharePreferenceInfoUtil(game).getConfigruationVersion());
		assertEquals(1, PreferenceInfoUtil.sharePreferenceInfoUtil(game).getCmccMMPurchase());
	}
}
