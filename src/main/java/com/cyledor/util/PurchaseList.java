/*
 * Shows a purchase dialog for one item and reports the user's choice through
 * IPurchaseListCallBack. showView reads the SIM operator code and the network state and fills in
 * the item name and cost. It then shows either the operator view (codes 1 to 3) or, when a
 * connection exists, the chooser of other payment methods. Both views are inflated into the same
 * dialog window and share one click listener that can switch between them, so the fields set by
 * showView must be in place before either view is built.
 */
package com.cyledor.util;

import android.app.Activity;
import android.app.Dialog;
import android.os.Handler;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager.LayoutParams;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.evtetec.wheremymickey.R;
import com.veltevio.Util.HTTPMethod;
import com.veltevio.Util.LogUtil;

public class PurchaseList implements Configuration {
	private String itemID;
	private int cost;
	private String itemInfo;
	/**
	 * Operator code from SIMOperator: 1, 2 or 3 for a recognised operator, -1 with no SIM and -2
	 * for an unknown one; it is also passed to goPay for the operator purchase.
	 */
	private int payment;
	private Activity context;
	private Handler toastHandler;
	private Dialog purchaseDialog;
	/**
	 * Network state, sampled once per showView call; it decides whether the more-methods button is
	 * shown and whether the chooser may open without a SIM.
	 */
	boolean IsNet;
	/**
	 * True only for operator codes 1 to 3; it selects the first view and decides what the back
	 * button does.
	 */
	private boolean isSMS;

	private IPurchaseListCallBack iPLBack;

	public PurchaseList(String itemID, Activity context, Dialog progressDialog, Handler toastHandler,
			IPurchaseListCallBack iPLBack) {
		super();
		this.itemID = itemID;
		this.context = context;
		this.toastHandler = toastHandler;
		this.iPLBack = iPLBack;
		// The given dialog hosts both purchase views, and its content is replaced each time a view
		// is built.
		this.purchaseDialog = progressDialog;
	}

	public void showView() {
		LogUtil.log("showView");
		// Read fresh on each call, so a SIM change between calls is picked up.
		payment = SIMOperator.getSIMOperator(context);
		IsNet=HTTPMethod.networkAvailable(context);
		// Without a network only a toast is posted and the flow continues, so an operator view can
		// still open.
		if(!IsNet)
		{
			toastHandler.sendMessage(HandlerUtilForToast
					.makeMessage("当前网络连接异常，无法使用更多支付方式"));
		}
		// 设置信息
		customInfo();
		// 1: China Mobile, 2: China Telecom, 3: China Unicom
		isSMS = payment == 1
				|| payment == 2
				|| payment == 3;

		if (isSMS) {
			customPurchaseViews();
		} else if (IsNet) {
			// With no recognised SIM but a connection, the chooser opens directly and its back
			// button is hidden.
			customChooseView();
		} else {
			toastHandler.sendMessage(HandlerUtilForToast.makeMessage("无法购买，请插入sim卡或连接网络！"));
		}

	}

	/**
	 * Customizes the info
	 */
	public void customInfo() {
		LogUtil.log("customInfo itemID:" + itemID);

		// Only these two IDs set the name and cost; for any other ID, itemInfo and cost keep their
		// previous values, which are null and 0 on a first call.
		if (itemID.equals("2206604")) {
			itemInfo = "购买米奇系列";
			cost = 6;
		} else if (itemID.equals("2206612")) {
			itemInfo = "购买高飞系列";
			cost = 4;
		}
	}

	/**
	 * Customizes the purchase view according to the SIM operator
	 */
	public void customPurchaseViews() {
		LogUtil.log("customPurchaseViews");
		Window win;
		LogUtil.log("itemID:" + itemID);
		LogUtil.log("itemInfo:" + itemInfo);
		LogUtil.log("cost:" + cost);

		// The dialog is shown before its window is sized and filled.
		purchaseDialog.show();
		win = purchaseDialog.getWindow();
		win.setGravity(Gravity.CENTER);
		win.setLayout(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		// A new layout is inflated on each call, which restores the template texts, so the
		// String.format calls below always start from unfilled placeholders, even when the user
		// returns from the chooser.
		win.setContentView(context.getLayoutInflater().inflate(R.layout.purchase_operator, null));
		// set views
		ImageView oper_IV = (ImageView) win.findViewById(R.id.p_operator_img);

		ImageButton close_btn = (ImageButton) win.findViewById(R.id.p_close);

		Button comfirmPurchase_btn = (Button) win.findViewById(R.id.p_purchase);
		Button more_btn = (Button) win.findViewById(R.id.p_more);

		TextView item_info = (TextView) win.findViewById(R.id.p_item_info);
		TextView item_info2 = (TextView) win.findViewById(R.id.p_item_tv);
		TextView cost_info = (TextView) win.findViewById(R.id.p_item_cost_tv);
		// Without a network, the chooser cannot be reached from this view.
		if(!IsNet)
		{
			more_btn.setVisibility(View.GONE);
		}

		// set infos of items according to the itemID
		item_info.setText(String.format(item_info.getText().toString(), itemInfo));
		cost_info.setText(String.format(cost_info.getText().toString(), cost));
		// Each view's layout text serves as the format pattern; here it takes the cost first and
		// then the item name, for example 6 and the first item's name.
		comfirmPurchase_btn.setText(String.format(comfirmPurchase_btn.getText().toString(), cost, itemInfo));
		item_info2.setText(String.format(item_info2.getText().toString(), itemInfo));

		// set the logo
		if (payment == 2) {
			// Only codes 1 to 3 reach this method through showView, and each gets its own logo.
			oper_IV.setImageResource(R.drawable.p_logo_cn);
		} else if (payment == 3) {
			oper_IV.setImageResource(R.drawable.p_logo_un);
		} else if (payment == 1) {
			oper_IV.setImageResource(R.drawable.p_logo_cmcc);
		}

		// set listeners
		comfirmPurchase_btn.setOnClickListener(mListener);
		close_btn.setOnClickListener(mListener);
		more_btn.setOnClickListener(mListener);

	}

	public void customChooseView() {
		LogUtil.log("customChooseView");
		Window win;

		purchaseDialog.show();
		win = purchaseDialog.getWindow();
		win.setGravity(Gravity.CENTER);
		win.setLayout(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		// Replaces the operator view when this is reached through the more button.
		win.setContentView(context.getLayoutInflater().inflate(R.layout.purchase_more, null));
		// set view
		ImageButton back_btn = (ImageButton) win.findViewById(R.id.pm_back);
		ImageButton close_btn = (ImageButton) win.findViewById(R.id.pm_close);

		TextView itemInfo_TV = (TextView) win.findViewById(R.id.pm_info_tv);

		Button exchange_btn = (Button) win.findViewById(R.id.pm_btn_exchange);
		Button yeepay1_btn = (Button) win.findViewById(R.id.pm_btn_yeepay_1);
		Button yeepay2_btn = (Button) win.findViewById(R.id.pm_btn_yeepay_2);
		Button yeepay3_btn = (Button) win.findViewById(R.id.pm_btn_yeepay_3);
		Button alipay_btn = (Button) win.findViewById(R.id.pm_btn_alipay);

		// set listeners
		if (isSMS) {
			// Back is wired only when an operator view exists to return to.
			back_btn.setOnClickListener(mListener);
		} else {
			back_btn.setVisibility(View.INVISIBLE);
		}
		close_btn.setOnClickListener(mListener);
		exchange_btn.setOnClickListener(mListener);
		yeepay1_btn.setOnClickListener(mListener);
		yeepay2_btn.setOnClickListener(mListener);
		yeepay3_btn.setOnClickListener(mListener);
		alipay_btn.setOnClickListener(mListener);
		// set item information

		itemInfo_TV.setText(String.format(itemInfo_TV.getText().toString(), cost, itemInfo));
	}

	// listeners for both purchase views
	private View.OnClickListener mListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			// Views from both layouts are told apart here by ID; unknown IDs are ignored.
			switch (v.getId()) {
			case R.id.pm_back:
				if (!isSMS) {
					// Without an operator view, back is treated like closing.
					iPLBack.notPay(itemID);
				} else {
					// Rebuilds the operator view in the same dialog.
					customPurchaseViews();
				}
				break;
			case R.id.pm_close:
				iPLBack.notPay(itemID);
				break;
			case R.id.pm_btn_yeepay_1:
				// A click that ButtonClickCheck reports as a fast repeat is ignored, so one tap
				// starts at most one payment.
				if (!ButtonClickCheck.isFastDoubleClick()) {
					// The fixed numbers passed here and in the cases below are the payment codes
					// handed to goPay.
					iPLBack.goPay(itemID, 31);
				}
				break;
			case R.id.pm_btn_yeepay_2:
				if (!ButtonClickCheck.isFastDoubleClick()) {
					iPLBack.goPay(itemID, 63);
				}
				break;
			case R.id.pm_btn_yeepay_3:
				if (!ButtonClickCheck.isFastDoubleClick()) {
					iPLBack.goPay(itemID, 47);
				}
				break;
			case R.id.pm_btn_alipay:
				if (!ButtonClickCheck.isFastDoubleClick()) {
					iPLBack.goPay(itemID, 4);
				}
				break;
			case R.id.p_close:
				iPLBack.notPay(itemID);
				break;
			case R.id.p_purchase:
				if (!ButtonClickCheck.isFastDoubleClick()) {
					// Passes the SIM operator code (1, 2 or 3) as the payment code.
					iPLBack.goPay(itemID, payment);
				}
				break;
			case R.id.p_more:
				// Swaps in the chooser; its back button leads back here because isSMS is true.
				customChooseView();
				break;
			default:
				break;
			}
		}
	};
}
