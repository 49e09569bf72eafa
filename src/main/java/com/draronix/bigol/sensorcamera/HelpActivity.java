/*
 * Shows the help screen with an advertisement, leaving it for CameraActivity on the back key or
 * for CompositionActivity from the menu, and finishing itself each time.
 */
package com.draronix.bigol.sensorcamera;

import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;

import com.actionbarsherlock.app.SherlockActivity;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;

public class HelpActivity extends  SherlockActivity
{    
	private AdMob mAdvertisement;	
	
    @Override public void onCreate(final Bundle pSavedInstanceState)
    {    
           super.onCreate(pSavedInstanceState);
           setContentView(R.layout.help);
           mAdvertisement = new AdMob(this, R.id.game_ad,true);
           // The advertisement is shown at creation and hidden only on the back key.
           this.showAd();
    }

	@Override
	public boolean onKeyDown(int pKeyCode, KeyEvent pEvent) {
		boolean handled=false;
	    switch(pKeyCode) {
	        case KeyEvent.KEYCODE_MENU:
	            break;
	        case KeyEvent.KEYCODE_BACK:
	           // Back starts the camera screen and finishes this one rather than relying on the
	           // activity stack; other keys go to the superclass.
	           Intent intent = new Intent(HelpActivity.this, CameraActivity.class);
	            //Starts another activity.
	        	startActivity(intent);
			   this.hideAd();
			   System.gc();
			   this.finish();
	            handled = true;
	    }
	    if(!handled){
	   handled = super.onKeyDown(pKeyCode, pEvent);
	    }
	    return handled;
	}


	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		super.onCreateOptionsMenu(menu);
		getSupportMenuInflater().inflate(R.menu.guidemenu, menu);
		return true;
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean handled= true;

		switch (item.getItemId()) {
		
		case R.id.menucomposition:
			Intent compositionIntent = new Intent(HelpActivity.this,
					CompositionActivity.class);
			// Starts another activity.
			startActivity(compositionIntent);
			this.finish();
			break;
		
		// Items other than composition go to the superclass, which decides whether they are
		// handled.
		default:
			handled = false;
			break;
		}

		if(handled == false){
			handled = super.onOptionsItemSelected(item);
		}
		
		return handled;
	}	
	
protected void showAd(){
	   mAdvertisement.showAdvertisement();
   }
	   
	  protected void hideAd(){
		   mAdvertisement.hideAdvertisement();
	   }

}
