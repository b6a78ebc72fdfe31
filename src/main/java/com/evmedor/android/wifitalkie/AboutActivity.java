/*
 * Shows the About screen with a mail link, a credit link for the background photo and, only in the
 * lite build, a link to download the full version. Each link is built as HTML, made clickable with
 * LinkMovementMethod and then restyled through setLinkColor. The language and theme read in
 * onCreate are kept so that onResume can relaunch the screen when either preference changes. The
 * screen closes on resume whenever AppState.running is false.
 */
package com.evmedor.android.wifitalkie;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Color;
import android.os.Bundle;
import android.text.Html;
import android.text.Spannable;
import android.text.TextPaint;
import android.text.method.LinkMovementMethod;
import android.text.style.URLSpan;
import android.view.View;
import android.widget.TextView;

import com.evmedor.android.wifitalkie.core.AppState;
import com.evmedor.android.wifitalkie.core.ThemeHelper;
import com.evmedor.android.wifitalkie.preferences.Preferences;
import com.evmedor.android.wifitalkie_lite.R;

public class AboutActivity extends Activity {
	
	/**
	 * Keeps URLSpan's click handling (opening the URL) but replaces the link look: the colour is
	 * black at the stored alpha and the text is drawn in fake bold.
	 */
	public static class CustomURLSpan extends URLSpan
	{    
	    private int alpha = 255;
	    
	    public CustomURLSpan (String url, int alpha)
	    {
	        super (url);
	        this.alpha = alpha;
	    } 
	       
	    /**
	     * The super call sets the default link colour and underline, and the colour set after it
	     * overrides that colour. For example, alpha 192 gives black at about 75% opacity (192 /
	     * 255).
	     */
	    public void updateDrawState (TextPaint ds)
	    {
	        super.updateDrawState (ds);           
	        ds.setColor (Color.argb(alpha, 0, 0, 0));
	        ds.setFakeBoldText(true);
	    }    
	}
	
	// Replaces the link spans of the view with bold black ones drawn at the given alpha
	public static void setLinkColor (TextView tview, int alpha)
	{
	    // The cast only works if the view holds Spannable text. Each caller sets
	    // LinkMovementMethod on the view before calling this.
	    Spannable buffer = (Spannable) tview.getText();  
	    URLSpan [] spans = buffer.getSpans (0, buffer.length (), URLSpan.class);        
	    for (URLSpan span : spans) 
	    {
	        // Start and end are read before removeSpan, because a removed span no longer has a
	        // position in the buffer. The new span is then put on the same range.
	        int end = buffer.getSpanEnd (span);
	        int start = buffer.getSpanStart (span);
	        buffer.removeSpan (span);
	        span = new CustomURLSpan (span.getURL (), alpha);
	        buffer.setSpan (span, start, end, 0);
	    }
	    tview.setText (buffer);
	}
	
	private String savedLanguage;
	private String savedTheme;
	
	@Override
	public void onCreate(Bundle savedInstanceState){
		super.onCreate(savedInstanceState);
		setContentView ( R.layout.about_activity );
		
		// The theme is applied after the layout is inflated, and it takes the current orientation
		// so it can pick the landscape variant.
		boolean landscape = getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE;
		savedTheme = Preferences.getTheme();
		ThemeHelper.applyTheme(this, savedTheme, landscape);
		savedLanguage = Preferences.getLanguage();
		TextView emailView = (TextView)findViewById(R.id.email_address);
		Resources resources = getResources();
		String emailAddress = resources.getString(R.string.company_email);
		emailView.setText(Html.fromHtml("<a href='mailto:"+emailAddress+"'>"+emailAddress+"</a>")); 
		emailView.setMovementMethod(LinkMovementMethod.getInstance());
		setLinkColor(emailView, 192);
		TextView photoAuthorView = (TextView)findViewById(R.id.background_photo_author);
		String photoAuthorName = getString(R.string.aboutScreen_BackgroundPhotoAuthor);
		String photoAuthorUrl = getString(R.string.aboutScreen_BackgroundPhotoAuthorUrl);
		photoAuthorView.setText(Html.fromHtml("<a href='"+photoAuthorUrl+"'>"+photoAuthorName+"</a>")); 
		photoAuthorView.setMovementMethod(LinkMovementMethod.getInstance());
		setLinkColor(photoAuthorView, 192);
		TextView downloadFullVersionView = (TextView)findViewById(R.id.download_full_version);
		// In the full build the row is hidden with GONE, so it takes no space in the layout.
		if(Preferences.isLiteVersion()){
			String downloadFullVersionTitle = getString(R.string.aboutScreen_DownloadFullVerion);
			String downloadFullVersionUrl = getString(R.string.common_DownloadFullVerionUrlPart1)+getString(R.string.common_DownloadFullVerionUrlPart2);
			downloadFullVersionView.setText(Html.fromHtml("<a href='"+downloadFullVersionUrl+"'>"+downloadFullVersionTitle+"</a>")); 
			downloadFullVersionView.setMovementMethod(LinkMovementMethod.getInstance());
			setLinkColor(downloadFullVersionView, 192);
		}else{
			downloadFullVersionView.setVisibility(View.GONE);
		}
	}
	
	@Override
	protected void onResume(){
		super.onResume();
		// When the application is no longer running, the screen closes instead of showing stale
		// content.
		if(AppState.running == false){
			finish();
			return;
		}
		// If the language or theme no longer matches the value captured in onCreate, a fresh
		// instance is started and this one finishes, so the new settings apply from onCreate.
		if(savedLanguage!=Preferences.getLanguage() || savedTheme!=Preferences.getTheme()){
			startActivity(new Intent(this, AboutActivity.class));
			finish();
		}
	}
}
