/*
 * Shows a dialog described by a JSON string and reports the outcome to native code through
 * nativeOnDismissed. show does nothing on the caller's thread beyond a visibility check: parsing,
 * layout choice and button wiring run on the UI thread. The dialog uses one of three layouts,
 * chosen by the number of button labels. Each button, a cancel, or a failure to show leads to a
 * callback with the button's index or -1. GameActivity.setDialogUp is set when the dialog appears
 * and cleared on each dismiss path.
 */
package com.meldelix.lh;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.TextView;

import com.meldelix.game.GameActivity;
import com.meldelix.slots.mobile.R;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MessageBox
{
	/**
	 * Implemented in native code. It receives the index of the pressed button (0, 1 or 2), or -1
	 * when the dialog is cancelled, cannot be shown, or there is no visible activity.
	 */
	private static native void nativeOnDismissed( int buttonId );
	
	private static Context context = null;
	private static Activity activity = null;
	
	private static final String DATA_TITLE = "title";
	private static final String DATA_MESSAGE = "message";
	private static final String DATA_BUTTONS = "buttons";

	public static void initialize(Context context, Activity activity)
	{
		MessageBox.context = context;
		MessageBox.activity = activity;		
	}
	
	/**
	 * data must be a JSON object with string "title" and "message" and a "buttons" array of label
	 * strings. The call returns before the dialog is built.
	 */
	public static void show( final String data )
	{
		GameActivity activity = GameActivity.getInstance();
		// When there is no activity instance, or it is hidden, the request is answered at once
		// with -1 and no dialog is queued.
		if (activity != null && GameActivity.isActivityVisible()) 
		{
			activity.runOnUiThread(new Runnable() {
				@Override
				public void run() {
                    try {
                        JSONObject jsonData = new JSONObject( data );
                        final Dialog dialog = new Dialog( GameActivity.getContext(), R.style.ThemeDialogCustom );
                        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
                        
                        Utils.setFullscreenView( true, dialog.getWindow().getDecorView() );
                        
                        // Cancelling, for example with the back key, goes to onCancel, which
                        // reports -1 and clears the dialog flag like the button handlers do.
                        dialog.setCancelable( true );
                        dialog.setOnCancelListener( new DialogInterface.OnCancelListener() {
                                @Override
                                public void onCancel( DialogInterface dialog ) {
                                    nativeOnDismissed( -1 );
                                    dialog.dismiss();
                                    GameActivity.setDialogUp( false );
                                }
                            } );
                        
                        JSONArray buttons = jsonData.getJSONArray( DATA_BUTTONS );
                        // An empty buttons array shows nothing and sends no callback. A missing
                        // "buttons" key throws JSONException and is only logged.
                        if( buttons != null && buttons.length() != 0 ) {
                            // The layout follows the label count: one, two, or three or more, and
                            // labels past the third are ignored. For example, ["No","Yes"] picks
                            // the two-button layout, and pressing "Yes" reports 1.
                            if( buttons.length() == 1 ) {
                            	dialog.setContentView( R.layout.custom_1button_dialog );
                            } else if( buttons.length() == 2 ) {
                            	dialog.setContentView(R.layout.custom_2button_dialog);
                            } else if( buttons.length() > 2 ) {
                            	dialog.setContentView(R.layout.custom_3button_dialog);
                            }
                            // Set the title
                            TextView tv = ( TextView ) dialog.findViewById( R.id.custom_dialog_title );
                            tv.setText( jsonData.getString( DATA_TITLE ) );
                            
                            // Set the message
                            tv = ( TextView ) dialog.findViewById( R.id.custom_dialog_text );
                            tv.setText( jsonData.getString( DATA_MESSAGE ) );
                            
                            // The first button is always the negative button
                            Button close = ( Button ) dialog.findViewById( R.id.custom_dialog_negative );
                            close.setText( buttons.getString( 0 ) );
                            close.setOnClickListener( new View.OnClickListener() {
                                @Override
                                public void onClick( View v ) {
                                    nativeOnDismissed( 0 );
                                    dialog.dismiss();
                                    GameActivity.setDialogUp( false );
                                }
                            } );
                            
                            // Two buttons? Show the positive button too
                            if( buttons.length() > 1 ) {
                                close = ( Button ) dialog.findViewById( R.id.custom_dialog_positive );
                                
                                close.setText(  buttons.getString( 1 ) );
                                close.setOnClickListener( new View.OnClickListener() {
                                    @Override
                                    public void onClick( View v ) {
                                        nativeOnDismissed( 1 );
                                        dialog.dismiss();
                                        GameActivity.setDialogUp( false );
                                    }
                                } );
                            }
                            
                            // Three buttons? Tack on another
                            if( buttons.length() > 2 ) {
                                close = ( Button ) dialog.findViewById( R.id.custom_dialog_neutral );
                                close.setText( buttons.getString( 2 ) );
                                close.setOnClickListener( new View.OnClickListener() {
                                    @Override
                                    public void onClick( View v ) {
                                        nativeOnDismissed( 2 );
                                        dialog.dismiss();
                                        GameActivity.setDialogUp( false );
                                    }
                                } );
                            }
                            
                            // Finally, show the dialog
                            dialog.show();
                            // Set only after show returns; if show throws, the flag stays
                            // unchanged.
                            GameActivity.setDialogUp( true );
                        }
                    } catch( JSONException e ) {
                        Log.e("MessageBox", "Error parsing message box data: " + e.toString() );
                    } catch ( WindowManager.BadTokenException e ) {
                        Log.e("MessageBox", "Error showing dialog while activity is "
                                + ( GameActivity.isActivityVisible() ? "visible" : "hidden" ) );
                        nativeOnDismissed( -1 );
                    }
					
				}
			});
		} 
		else {
			nativeOnDismissed(-1);
		}
	}
}
