/*
 * Full-screen splash screen that fades the logo in from transparent over 3.5 seconds. When the
 * fade ends it opens ActivitySkuGoogle and finishes itself, so Back does not return to the splash.
 */
package com.cyledor.util;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.Animation.AnimationListener;
import android.widget.ImageView;

import com.evtetec.Mickey_Google.ActivitySkuGoogle;
import com.evtetec.wheremymickey.R;

public class WelcomeActivity extends Activity
{

	@Override
	protected void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);
		// requestWindowFeature must run before setContentView, or the platform throws.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
				WindowManager.LayoutParams.FLAG_FULLSCREEN);
		setContentView(R.layout.splash);

		AlphaAnimation enterAnim = new AlphaAnimation(0.0f, 1.0f);
		enterAnim.setDuration(3500);

		ImageView img_logo = (ImageView) findViewById(R.id.cn_load_img);
		// setAnimation only schedules the fade to start when the view is next drawn, so the
		// listener attached below still receives onAnimationEnd for this run.
		img_logo.setAnimation(enterAnim);

		enterAnim.setAnimationListener(new AnimationListener()
		{
			@Override
			public void onAnimationEnd(Animation animation)
			{
				Intent intent = new Intent(WelcomeActivity.this,ActivitySkuGoogle.class);
				startActivity(intent);
				finish();
			}

			@Override
			public void onAnimationRepeat(Animation animation)
			{
			}

			@Override
			public void onAnimationStart(Animation animation)
			{
			}
		});
	}

}
