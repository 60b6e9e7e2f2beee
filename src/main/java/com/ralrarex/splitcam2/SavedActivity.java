/*
 * Shows a saved split photo through its screen-sized preview and lets the user share the full file
 * or open it in a viewer. Both paths come as extras from the editor. Each resume only marks an
 * interstitial as wanted; it is shown later where tryShowInterstitial is called.
 */
package com.ralrarex.splitcam2;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;

import java.io.File;

public class SavedActivity extends BaseActivity implements View.OnClickListener
{	
    String filePath, previewPath;
    BitmapDrawable previewDrawable;
    
    Uri getImageUri()
    {
        // A file URI for the full-size photo, used for both sharing and viewing.
        return Uri.fromFile( new File( filePath ) );
    }
    
    void shareImage()
    {
    	final Intent shareIntent = new Intent( Intent.ACTION_SEND );
    	shareIntent.setType( "image/jpeg" );
    	shareIntent.putExtra( Intent.EXTRA_STREAM, getImageUri() );
    	// The chooser lets the user pick which app receives the JPEG.
    	startActivity( Intent.createChooser( shareIntent, getResources().getString( R.string.prompt_share ) ) );
    }
    
    void openImage()
    {
    	final Intent openIntent = new Intent( Intent.ACTION_VIEW );
    	openIntent.setDataAndType( getImageUri(), "image/jpeg" );
    	startActivity( openIntent );
    }
	
	@Override
	public void onClick( View v )
	{
		switch( v.getId() )
		{
			case R.id.share:
				shareImage();
				logButtonClick( "share" );
				break;
				
			case R.id.open:
				openImage();
				logButtonClick( "open" );
				break;
		}
	}
	
	@Override
	public void onCreate( Bundle icicle )
	{
		super.onCreate( icicle );
		setContentView( R.layout.saved );
		
	    Bundle extras = getIntent().getExtras();
    	filePath = extras.getString( "fullPath" );
    	previewPath = extras.getString( "previewPath" );
    	
		((Button)findViewById( R.id.share )).setOnClickListener( this );
		((Button)findViewById( R.id.open )).setOnClickListener( this );
		
		// Only the screen-sized preview is decoded here, never the full photo.
		Bitmap previewBitmap = BitmapFactory.decodeFile( previewPath );
		previewDrawable = new BitmapDrawable( getResources(), previewBitmap );
		((ImageView)findViewById( R.id.image )).setImageDrawable( previewDrawable );
	}
	
	@Override
	public void onResume()
	{
		super.onResume();
		
		requestInterstitial();
	}
}
