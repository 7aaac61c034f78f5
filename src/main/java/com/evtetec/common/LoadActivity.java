/*
 * Shows a full-screen splash whose logo fades in over 3.5 seconds, then opens ActivitySkuGoogle
 * and finishes itself so Back does not return to the splash.
 */
package com.evtetec.common;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.ImageView;

import com.evtetec.Mickey_Google.ActivitySkuGoogle;
import com.evtetec.wheremymickey.R;

public class LoadActivity extends Activity {
		
	ImageView img_logo;
	AlphaAnimation enterAnim;
	
	@Override
	public void onCreate(Bundle savedInstanceState){
		super.onCreate(savedInstanceState);
		// Window features must be requested before setContentView, or Android throws.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
		setContentView(R.layout.splash);
		
		   // Fades from fully transparent to opaque.
		   enterAnim = new AlphaAnimation(0.0f, 1.0f);
		    enterAnim.setDuration(3500);
		
		    img_logo= (ImageView)findViewById(R.id.cn_load_img);
		img_logo.setAnimation(enterAnim);
		
		// Navigation happens only when the fade ends, not when it starts or repeats.
		enterAnim.setAnimationListener(new Animation.AnimationListener()
		{
			@Override
			public void onAnimationEnd(Animation animation)
			{				
				 Intent intent = new Intent(LoadActivity.this,ActivitySkuGoogle.class);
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
