/*
 * Editor screen for the two kept shots: it fits a preview area to the photo's aspect within the
 * screen less the banner, and lets the user drag the split, set the blend with a seek bar and step
 * through filters. Each change goes to the static Capture engine through pushParams or setFilter,
 * then the overlay is redrawn. On each resume a worker thread loads the filter presets and decodes
 * the shots, and editReady stays false until it finishes, so all input is ignored. Saving runs
 * Capture.save on another thread, then opens the saved screen and closes this one.
 */
package com.ralrarex.splitcam2;

import android.app.DialogFragment;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import com.ralrarex.lib.Capture;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

public class EditActivity extends BaseActivity
	implements View.OnClickListener, View.OnTouchListener, SeekBar.OnSeekBarChangeListener
{		
	FrameLayout previewContainer, progressContainer;
	PreviewView overlay;
	SeekBar blendSeekBar;
	
	SplitSettings params = new SplitSettings();
	
	/**
	 * Size of the preview area as fitted by computePreviewSize.
	 */
	int previewWidth, previewHeight;
	/**
	 * The preview size rounded down to even values, used for the overlay and for decoding the
	 * shots.
	 */
	int evenWidth, evenHeight;
	float aspect;
	/**
	 * The even width as a percent of previewWidth, e.g. 1081 px gives 1080 * 100 / 1081 = 99.
	 */
	int scalePercent;
	
	/**
	 * Taken from the intent extras and passed unchanged to Capture when decoding and saving.
	 */
	boolean rotated, flip, portrait;
	int orientation, splitValue, blend;
	List<Preset> filters = new ArrayList<Preset>( 20 );
	List<Bitmap> thumbnails = new ArrayList<Bitmap>( 20 );
	/**
	 * -1 means no filter; otherwise an index into filters.
	 */
	int filterIndex = -1;
	TextView filterNameView;

	/**
	 * Set false whenever editing restarts or pauses and true only after the worker has finished;
	 * the click, touch and seek handlers do nothing until then.
	 */
	volatile boolean editReady;

	Timer helpTimer = new Timer();
	
	/**
	 * Runs on the UI thread with Capture.save's code. Non-zero means failure: only a toast shows
	 * and the editor stays open. On success the file goes to the media scanner, the saved screen
	 * opens and this one finishes.
	 */
	void onSaveFinished( int error, String fullPath, String previewPath )
	{		
		dismissFragmentDialog( "progress" );
		if( error != 0 )
			showToast( R.string.msg_save_error );
		else
		{
			CamApplication.getInstance().scanMediaFile( fullPath );
			openSavedScreen( fullPath, previewPath );
			logSaveParams();
			finish();
		}
	}

	@Override
	void resizeContainers()
	{
		try
		{
			// The preview container takes the computed size.
			FrameLayout.LayoutParams layout = (FrameLayout.LayoutParams)previewContainer.getLayoutParams();

			layout.width = previewWidth;
			layout.height = previewHeight;

			previewContainer.setLayoutParams( layout );

			RelativeLayout rl = (RelativeLayout)findViewById( R.id.overlay_container );
			FrameLayout.LayoutParams lp = (FrameLayout.LayoutParams)rl.getLayoutParams();
						
			// The overlay container takes the preview width when that is over 85% of the screen
			// width, otherwise the whole screen width: on a 1080 px screen, a 1000 px preview
			// gives 1000 and an 800 px one gives 1080.
			if( layout.width > 0.85f * metrics.widthPixels )
				lp.width = layout.width;
			else
				lp.width = metrics.widthPixels;
			
			rl.setLayoutParams( lp );
		}
		catch( Exception ex )
		{ Log.e( "Edit", "resizeContainers", ex ); }
	}
	
	/**
	 * Steps in a cycle through -1 (no filter) and every filter. With 3 filters, +1 from 2 gives -1
	 * and -1 from -1 gives 2. Until the presets are loaded, the list is empty and nothing changes.
	 * The lock is needed because the worker thread fills the list.
	 */
	void shiftFilter( int direction )
	{
		synchronized( filters )
		{
			if( filters.size() > 0 )
			{
				filterIndex += direction;
				if( filterIndex >= filters.size() )
					filterIndex = -1;
				else if( filterIndex < -1 )
					filterIndex = filters.size() - 1;
				
				updateFilterName();
				Capture.setFilter( filterIndex >= 0 ? filters.get( filterIndex ).filterKey() : null );
				refreshOverlay();
			}
		}
	}
	
	void openSavedScreen( String fullPath, String previewPath )
	{
    	Intent intent = new Intent( this, SavedActivity.class );
    	
    	Bundle bdl = new Bundle();
    	bdl.putString( "fullPath", fullPath );
    	bdl.putString( "previewPath", previewPath );
    	intent.putExtras( bdl );
    	
    	startActivity( intent );
	}
	
	void showFragmentDialog( String tag )
	{
		DialogFragment df = null;
		
		if( tag == "progress" )
		{
			df = new SavingDialog();
			// The progress dialog cannot be cancelled, so it stays up until onSaveFinished
			// dismisses it.
			df.setCancelable( false );
		}
		else if( tag == "quit_confirm" )
			df = new QuitDialog();
		
		if( df != null )
			df.show( getFragmentManager(), tag );
	}
	
	void dismissFragmentDialog( String tag )
	{
		// Dismissing while allowing state loss means this still works when the save ends after the
		// activity's state has been saved.
		DialogFragment df = (DialogFragment)getFragmentManager().findFragmentByTag( tag );
		if( df != null )
			df.dismissAllowingStateLoss();
	}
	
    /**
     * Each resume makes a new overlay at the even size; removeOverlay drops it again on pause.
     */
    void addOverlay()
    {
    	overlay = new PreviewView( this, evenWidth, evenHeight );
    	previewContainer.addView( overlay );
    	overlay.setOnTouchListener( this );
    	
    	showHelpHint();
    }
    
    void removeOverlay()
    {
    	previewContainer.removeView( overlay );
    	overlay = null;
    }
    
	void computePreviewSize()
	{
		// Fits the photo's aspect into the screen less the banner: full width when the photo is
		// relatively wider, full height otherwise. E.g. a 1080x2000 screen with a 160 px banner
		// gives h = 1840 and backAspect of about 0.587; an aspect of 0.75 is larger, so the size
		// is 1080 x 1440.
		int bannerHeight = settings.isFull() ? 0 : getBannerHeight();		
		int h = metrics.heightPixels - bannerHeight;
		float backAspect = (float)metrics.widthPixels / h;
		
		if( aspect >= backAspect )
		{
			previewWidth = metrics.widthPixels;
			previewHeight = (int)( previewWidth / aspect + 0.5f );
		}
		else
		{
			previewHeight = h;
			previewWidth = (int)( previewHeight * aspect + 0.5f );
		}
	}	
	
	/** Rounds both preview dimensions down to even values */
	void makeDimensionsEven()
	{
		evenWidth = previewWidth;
		evenHeight = previewHeight;
		
		if( evenWidth % 2 != 0 )
			evenWidth--;

		if( evenHeight % 2 != 0 )
			evenHeight--;
	}
		
	void showHelpHint()
	{
		// The hint shows only while the session count is at most 3, and the timer hides it on the
		// UI thread after 5 seconds.
		if(CamApplication.getInstance().getSettings().getSession()>3) return;
		View v = findViewById(R.id.help_edit);
		v.setVisibility(View.VISIBLE);
		TimerTask tt = new TimerTask() {
			@Override
			public void run() {
				runOnUiThread(new Runnable() {
			     public void run() {
					 v.setVisibility(View.GONE);
			     }
			   });
			this.cancel();
			}
		};
		helpTimer.schedule(tt,5000);
	}
	
	void updateFilterName()
	{
		String name;

		if( filterIndex >= 0 && filterIndex < filters.size() )
			name = filters.get( filterIndex ).name;
		else
			name = getResources().getString( R.string.normal_filter );

		filterNameView.setText( name );
	}
				
	void startEditing()
	{
		editReady = false;
		
		progressContainer.setVisibility( View.VISIBLE );
		// The worker uses the filter index as it was when editing started.
		final int index = filterIndex;
		 
		new Thread( new Runnable() {
			
			@Override
			public void run()
			{
				try
				{
					String filterKey = null;
					
					// Presets load only on the first start; the filters lock keeps shiftFilter
					// from reading the list while it is being filled.
					synchronized( filters )
					{
						if( filters.size() == 0 )
							Preset.loadPresets( filters );
						
						if( index >= 0 && index < filters.size() )
							filterKey = filters.get( index ).filterKey();
					}
					
					// filterKey stays null when no filter is selected or the index is out of range.
					Capture.setFilter( filterKey );
					// Decoding both shots blocks, which is why this runs on a worker thread.
					Capture.beginEdit( evenWidth, evenHeight, scalePercent, flip, rotated );
					
					runOnUiThread( new Runnable() {
						
						@Override
						public void run()
						{
							updateFilterName();
							refreshOverlay();
							
							progressContainer.setVisibility( View.GONE );
							// Input is enabled only after the overlay has been drawn with the
							// decoded shots.
							editReady = true;
						}
					} );
				}
				catch( Exception ex )
				{ Log.e( "Edit", "start editing", ex );	}
			}
		} ).start();
	}
			
	@Override
	public void onBackPressed()
	{
		// Back does not leave at once; the user must confirm in the quit dialog.
		showFragmentDialog( "quit_confirm" );
	}
	
	@Override
	public void onClick( View v )
	{
		// Clicks are ignored until the shots have been decoded.
		if( editReady )
		{
			switch( v.getId() )
			{
				case R.id.prev_filter:
					shiftFilter( -1 );
					logButtonClick( "filter" );
					break;
					
				case R.id.next_filter:
					shiftFilter( 1 );
					logButtonClick( "filter" );
					break;
					
				case R.id.save:
					startSave();
					logButtonClick( "save" );
					break;
			}
		}
	}
	
	@Override
	public void onConfigurationChanged( Configuration newConfig )
	{
		super.onConfigurationChanged( newConfig );
		// The screen metrics change, so the preview size is fitted again.
		computePreviewSize();
		resizeContainers();
	}
	
	@Override
	public void onCreate( Bundle icicle )
	{
		super.onCreate( icicle );
		setContentView( R.layout.edit );
		
	    Bundle extras = getIntent().getExtras();

	    // Extras come from the screen that starts the editor; a missing key leaves its field at 0
	    // or false.
	    if( extras != null )
	    {
	    	flip = extras.getBoolean( "flip" );
	    	rotated = extras.getBoolean( "rotated" );
	    	portrait = extras.getBoolean( "portrait" );
		    orientation = extras.getInt( "ori" );
		    splitValue = extras.getInt( "value" );
		    aspect = extras.getFloat( "aspect" );
	    }
	    
	    // Restored state overrides the split value passed in the extras.
	    if( icicle != null )
	    {
	    	splitValue = icicle.getInt( "value" );
	    	blend = icicle.getInt( "blend" );
	    	filterIndex = icicle.getInt( "filterIx" );
	    }
	    
	    // Capture gets this screen's split and blend before the worker decodes and the overlay
	    // first draws.
	    pushParams();
	    
		blendSeekBar = (SeekBar)findViewById( R.id.blend );
	    
		blendSeekBar.setOnSeekBarChangeListener( this );
		blendSeekBar.setProgress( blend );
	    
		((Button)findViewById( R.id.save )).setOnClickListener( this );
		((Button)findViewById( R.id.prev_filter )).setOnClickListener( this );
		((Button)findViewById( R.id.next_filter )).setOnClickListener( this );
		
		filterNameView = (TextView)findViewById( R.id.filter_name );
		
	    progressContainer = (FrameLayout)findViewById( R.id.edit_progress_container );
		previewContainer = (FrameLayout)findViewById( R.id.preview_container );
		
		computePreviewSize();
		makeDimensionsEven();
		scalePercent = ( evenWidth * 100 / previewWidth );
		resizeContainers();
	}
	
	@Override
	public void onDestroy()
	{
		if (helpTimer != null) {
			helpTimer.cancel();
			helpTimer = null;
		}
		// Capture drops the decoded shots, and the timer cancel stops any pending hint task.
		Capture.endEdit();
		super.onDestroy();
	}

	@Override
	public void onPause()
	{
		super.onPause();
		// Input stops and the overlay is dropped; onResume makes a new one and decodes the shots
		// again.
		editReady = false;
		removeOverlay();
	}
	
	@Override
	public void onProgressChanged( SeekBar seekBar, int progress, boolean fromUser )
	{
		// Only user moves after the shots are ready change the blend.
		if( fromUser && editReady )
		{
			if( seekBar == blendSeekBar )
			{
				blend = progress;
				pushParams();
				refreshOverlay();
			}
		}
	}
	
	@Override
	public void onResume()
	{
		super.onResume();
		refreshAds();
		// Closes a progress dialog left from earlier, before editing restarts.
		dismissFragmentDialog( "progress" );				
		editReady = false;
		addOverlay();
		startEditing();
	}
	
	@Override
	protected void onSaveInstanceState( Bundle outState )
	{
		super.onSaveInstanceState( outState );
		// Split, blend and filter are kept so that onCreate can restore them.
		outState.putInt( "value", splitValue );
		outState.putInt( "blend", blend );
		outState.putInt( "filterIx", filterIndex );
	}
	
	@Override
	public void onStartTrackingTouch( SeekBar seekBar )
	{
	}
	
	@Override
	public void onStopTrackingTouch( SeekBar seekBar )
	{
	}
		
	@Override
	public boolean onTouch( View v, MotionEvent event )
	{
		boolean touched = false;
		int p = 0;
		
		if( overlay != null && editReady && v == overlay )
		{
			// 80 dp in pixels, e.g. 240 at 480 dpi.
			int inset = metrics.densityDpi * 80 / DisplayMetrics.DENSITY_DEFAULT;
			int x = (int)( event.getX() + 0.5f );
			int y = (int)( event.getY() + 0.5f );
			int maxPos = 0;
			
			// HORIZONTAL tracks x and VERTICAL tracks y. For any other value, maxPos stays 0 and p
			// always ends at 100.
			if( orientation == SplitSettings.HORIZONTAL )
			{
				p = x;
				maxPos = overlay.getWidth() - inset;
			}
			else if( orientation == SplitSettings.VERTICAL )
			{
				p = y;
				maxPos = overlay.getHeight() - inset;
			}
						
			if( p < inset )
				p = inset;
			else if( p > maxPos )
				p = maxPos;
			
			// For example, on a 1080 px wide overlay with inset = 160, maxPos is 920. A touch at
			// 540 gives 50, and a touch at 50 clamps to 160, giving 14.
			p = p * 100 / ( maxPos + inset );
			splitValue = p;
			pushParams();
			refreshOverlay();
			touched = true;
		}
		
		return touched;
	}
		
	/**
	 * Copies the split, orientation and blend into the one reused SplitSettings and hands it to
	 * Capture, which copies the fields under its lock.
	 */
	void pushParams()
	{
		params.mValue = splitValue;
		params.mOri = orientation;
		params.mBlend = blend;
		Capture.setParams( params );
	}

	void refreshOverlay()
	{
		if( overlay != null )
			overlay.updatePreview();
	}
		
	static final SimpleDateFormat timestampFormat = new SimpleDateFormat( "yyyyMMdd_HHmmss" );
	
	void startSave()
	{
		showFragmentDialog( "progress" );
		
		// Saving decodes and writes full-size images, so it runs off the UI thread.
		new Thread( new Runnable() {
			
			@Override
			public void run()
			{ performSave(); }
		} ).start();
	}
	
	void performSave()
	{
		// Runs on the save thread. The full photo goes to the pictures folder, named by the time
		// to the second. The screen-sized preview goes to the app's private work folder as
		// preview.jpg, overwritten by each save. The result code is then handed to the UI thread.
		String root = StorageUtil.getPicturesDirectoryPath();
		new File( root ).mkdirs();
		
		final String fullPath = String.format( "%s/%s.jpg", root, timestampFormat.format( new Date() ) );

		File f = getDir( "work", 0 );
		f.mkdirs();
		final String previewPath = String.format( "%s/%s", f.getAbsolutePath(), "preview.jpg" );
		final int screenWidth = getResources().getDisplayMetrics().widthPixels;
		final int screenHeight = getResources().getDisplayMetrics().heightPixels;
		
		final int error = Capture.save( fullPath, flip, rotated, portrait, previewPath, screenWidth, screenHeight );
		
		runOnUiThread( new Runnable() {
			
			@Override
			public void run()
			{ onSaveFinished( error, fullPath, previewPath ); }
		} );
	}
	
	void logSaveParams()
	{
		// The parameters go out as one string, e.g. v50 and b20 for a split at 50 and a blend of
		// 20, and the filter name or none follows.
		logParams( String.format( "o%d;v%d;b%d", orientation, splitValue, blend ) );
		if( filterIndex >= 0 && filterIndex < filters.size() )
			logFilter( filters.get( filterIndex ).name );
		else
			logFilter( "none" );		
	}
}
