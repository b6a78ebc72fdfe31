/*
 * Shows a link for downloading the full version, styled through AboutActivity.setLinkColor at full
 * opacity. It relaunches itself when the language preference changes. Every close, including that
 * relaunch, uses the fade animations.
 */
package com.evmedor.android.wifitalkie;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.widget.TextView;

import com.evmedor.android.wifitalkie.preferences.Preferences;
import com.evmedor.android.wifitalkie_lite.R;

public class DemoInfoActivity extends Activity{
	
	
	@Override
	public void onCreate(Bundle savedInstanceState){
		super.onCreate(savedInstanceState);
		setContentView ( R.layout.demo_info_activity );
		
		savedLanguage = Preferences.getLanguage();
		TextView downloadFullVersionView = (TextView)findViewById(R.id.download_full_version);
		String downloadFullVersionTitle = getString(R.string.aboutScreen_DownloadFullVerion);
		String downloadFullVersionUrl = getString(R.string.common_DownloadFullVerionUrlPart1)+getString(R.string.common_DownloadFullVerionUrlPart2);
		downloadFullVersionView.setText(Html.fromHtml("<a href='"+downloadFullVersionUrl+"'>"+downloadFullVersionTitle+"</a>")); 
		downloadFullVersionView.setMovementMethod(LinkMovementMethod.getInstance());
		AboutActivity.setLinkColor(downloadFullVersionView, 255);
	}
	private String savedLanguage;
	@Override
	protected void onResume(){
		super.onResume();
		// When the language no longer matches the value captured in onCreate, a fresh instance is
		// started so the texts reload in the new language.
		if(savedLanguage!=Preferences.getLanguage()){
			startActivity(new Intent(this, DemoInfoActivity.class));
			finish();
		}
	}
	@Override
	public void finish(){
		super.finish();
		// overridePendingTransition must follow super.finish() for the fade in and fade out to
		// replace the default exit animation.
		overridePendingTransition(R.anim.fade_in_animation, R.anim.fade_out_animation);
	}
}
