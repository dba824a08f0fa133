package com.meldelix.lh;

import android.app.Activity;
import android.content.Context;
import android.view.Gravity;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;

public class Spinner {
	
	private static final float SPINNER_SIZE = 80;
	private static Context context = null;
	private static Activity activity = null;
	private static RelativeLayout spinner = null;
	
	/**
	 * Must be called before show or hide, which use the stored activity and context.
	 */
	public static void initialize(Context context, Activity activity){
		Spinner.context = context;
		Spinner.activity = activity;
	}
	
	public static void show(final float x, final float y, final float scaleX, final float scaleY){
		// Only one spinner exists at a time; calls while one is shown are ignored. The check runs
		// off the UI thread, so two quick calls can both pass it before the field is set; the
		// UI thread checks again.
		if (spinner == null){		
			activity.runOnUiThread(new Runnable(){
				@Override
				public void run() {
					if (spinner != null) return;
					spinner = new RelativeLayout(context);
					spinner.setGravity(Gravity.TOP | Gravity.LEFT);
					
					ProgressBar progressBar = new ProgressBar(context);
			        spinner.addView(progressBar, (int)(scaleX * SPINNER_SIZE), (int)(scaleY * SPINNER_SIZE));

			        // Centres the scaled spinner on the scaled point. For example, x=100 with
			        // scale 2 gives 200 - 80 = 120.
			        spinner.setX((x * scaleX) - (scaleX * SPINNER_SIZE) / 2);
			        spinner.setY((y * scaleY) - (scaleY * SPINNER_SIZE) / 2 );
			        			        
			        activity.addContentView(spinner, new WindowManager.LayoutParams(
			    		   ViewGroup.LayoutParams.MATCH_PARENT, 
			    		   ViewGroup.LayoutParams.MATCH_PARENT));					
				}				
			});
		}
    }
	
	public static void hide(){
		// Nothing happens if no spinner is shown; the field is cleared on the UI thread.
		if (spinner != null){
			activity.runOnUiThread(new Runnable(){
				@Override
				public void run() {
					if (spinner == null) return;
					ViewGroup vg = (ViewGroup)spinner.getParent();
					vg.removeView(spinner);
					spinner = null;
				}
			});
		}
	}
}
