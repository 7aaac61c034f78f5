/*
 * An Activity that shows the activity_sku_google layout and fills its options menu from
 * google_sku; returning true from onCreateOptionsMenu lets that menu be displayed.
 */
package com.evtetec.Mickey_Google;

import android.app.Activity;
import android.os.Bundle;
import android.view.Menu;

import com.evtetec.wheremymickey.R;

public class ActivitySkuGoogle extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_sku_google);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.google_sku, menu);
		return true;
	}
}
