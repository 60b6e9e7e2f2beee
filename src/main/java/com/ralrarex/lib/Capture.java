package com.ralrarex.lib;

import android.content.Context;
import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.ColorMatrix;
import android.graphics.Matrix;
import android.media.AudioManager;
import android.media.SoundPool;
import android.util.Log;

import com.ralrarex.splitcam2.SplitSettings;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

/**
 * The split-photo engine, in Java: it keeps the two shots, joins them along the split for the live
 * preview, the editor and the saved photo, applies the filters and plays the countdown sound.
 * Every method is static, so all callers in the process share its state. The capture thread, the
 * editor's worker thread and the UI thread all call it, so that state is guarded by one lock.
 */
public class Capture
{    
	static final String TAG = "Capture";
	/** Short sounds in the assets, played by name */
	static final String[] SOUNDS = { "tick" };
	static final int LINE_COLOR = 0xFFFFFFFF;

	static final Object lock = new Object();
	static Context context;
	static AssetManager assets;
	static SoundPool soundPool;
	static final Map<String, Integer> soundIds = new HashMap<String, Integer>();

	static int ori = SplitSettings.HORIZONTAL, value = SplitSettings.DEFAULT_VALUE, blend;
	static final byte[][] shots = new byte[2][];
	static ColorMatrix filter;
	/** The two shots decoded for the editor, null when no edit is open */
	static Bitmap[] editShots;
	/** Shot 0 fitted to the live frame, and the frame it was made for */
	static Bitmap frozen;
	static int frozenWidth, frozenHeight;
	static boolean frozenMirror, frozenTurned;

	public static void onCreate( Context activity, AssetManager assetManager, String picturesRoot, int densityDpi )
	{
		synchronized( lock )
		{
			context = activity.getApplicationContext();
			assets = assetManager;
		}
	}
	
	/** Loads the sounds: each asset sounds/NAME.wav is copied to the cache folder, where SoundPool reads it */
	public static void onResume()
	{
		synchronized( lock )
		{
			if( soundPool != null || context == null )
				return;
			soundPool = new SoundPool( 2, AudioManager.STREAM_MUSIC, 0 );
			for( String name : SOUNDS )
			{
				try
				{
					File file = new File( context.getCacheDir(), name + ".wav" );
					InputStream in = assets.open( "sounds/" + name + ".wav" );
					OutputStream out = new FileOutputStream( file );
					byte[] buffer = new byte[4096];
					for( int n; ( n = in.read( buffer ) ) > 0; )
						out.write( buffer, 0, n );
					out.close();
					in.close();
					soundIds.put( name, soundPool.load( file.getAbsolutePath(), 1 ) );
				}
				catch( Exception ex )
				{ Log.e( TAG, "load sound " + name, ex ); }
			}
		}
	}
	
	public static void onPause()
	{
		synchronized( lock )
		{
			if( soundPool != null )
				soundPool.release();
			soundPool = null;
			soundIds.clear();
		}
	}

	/** Forgets the shots kept */
	public static void cancel()
	{
		synchronized( lock )
		{
			shots[0] = shots[1] = null;
			frozen = null;
		}
	}
	
	/**
	 * @param filterKey filter name, 1 or 0 for black and white, then ';' (Preset.filterKey); null
	 * for none. An unknown name adds no colour change.
	 */
	public static void setFilter( String filterKey )
	{
		ColorMatrix matrix = null;
		if( filterKey != null && filterKey.length() >= 2 )
		{
			String body = filterKey.endsWith( ";" ) ? filterKey.substring( 0, filterKey.length() - 1 ) : filterKey;
			String name = body.substring( 0, body.length() - 1 );
			matrix = new ColorMatrix();
			if( body.endsWith( "1" ) )
				matrix.setSaturation( 0 );
			ColorMatrix colour = filterMatrix( name );
			if( colour != null )
				matrix.postConcat( colour );
		}
		synchronized( lock )
		{ filter = matrix; }
	}

	static ColorMatrix filterMatrix( String name )
	{
		if( name.equals( "sepia" ) )
			return new ColorMatrix( new float[] {
					0.393f, 0.769f, 0.189f, 0, 0,
					0.349f, 0.686f, 0.168f, 0, 0,
					0.272f, 0.534f, 0.131f, 0, 0,
					0, 0, 0, 1, 0 } );
		if( name.equals( "warm" ) )
			return scale( 1.15f, 1.0f, 0.8f );
		if( name.equals( "cool" ) )
			return scale( 0.8f, 1.0f, 1.15f );
		return null;
	}

	static ColorMatrix scale( float r, float g, float b )
	{
		ColorMatrix m = new ColorMatrix();
		m.setScale( r, g, b, 1 );
		return m;
	}
	
	public static void setParams( SplitSettings p )
	{
		synchronized( lock )
		{
			ori = p.mOri;
			value = p.mValue;
			blend = p.mBlend;
		}
	}
	
	/** Keeps the JPEG of shot n (0 or 1) */
	public static void setJpeg( byte[] jpeg, int n )
	{
		synchronized( lock )
		{
			shots[n] = jpeg;
			if( n == 0 )
				frozen = null;
		}
	}
	
	/**
	 * Decodes both shots at width x height for the editor, mirrored left to right when flip and
	 * turned 180 degrees when rotated.
	 */
	public static void beginEdit( int width, int height, int scalePercent, boolean flip, boolean rotated )
	{
		byte[] a, b;
		synchronized( lock )
		{
			a = shots[0];
			b = shots[1];
		}
		Bitmap[] edit = null;
		if( a != null && b != null )
		{
			Bitmap first = decode( a, width, height, flip, rotated );
			Bitmap second = decode( b, width, height, flip, rotated );
			if( first != null && second != null )
				edit = new Bitmap[] { first, second };
		}
		synchronized( lock )
		{ editShots = edit; }
	}
	
	/** Plays the named sound of the assets; an unknown name plays nothing */
	public static void play( String name )
	{
		synchronized( lock )
		{
			Integer id = soundIds.get( name );
			if( soundPool != null && id != null )
				soundPool.play( id, 1f, 1f, 1, 0, 1f );
		}
	}
	
	/** Draws the two edit shots joined at the split into bmp; non-zero when no edit is open */
	public static int getPreview( Bitmap bmp )
	{
		synchronized( lock )
		{
			if( editShots == null )
				return -1;
			synchronized( bmp )
			{
				join( fit( editShots[0], bmp.getWidth(), bmp.getHeight() ), fit( editShots[1], bmp.getWidth(), bmp.getHeight() ), bmp );
			}
			return 0;
		}
	}
	
	/**
	 * Joins the two shots at their full size and writes the JPEG to path, turned 90 degrees
	 * clockwise when portrait, and a copy that fits screenWidth x screenHeight to previewPath.
	 * @return 0, or non-zero on any failure
	 */
	public static int save( String path, boolean flip, boolean rotated, boolean portrait, String previewPath, int screenWidth, int screenHeight )
	{
		byte[] a, b;
		synchronized( lock )
		{
			a = shots[0];
			b = shots[1];
		}
		try
		{
			if( a == null || b == null )
				return -1;
			Bitmap first = decode( a, 0, 0, flip, rotated );
			if( first == null )
				return -2;
			Bitmap second = decode( b, first.getWidth(), first.getHeight(), flip, rotated );
			if( second == null )
				return -2;
			Bitmap out = Bitmap.createBitmap( first.getWidth(), first.getHeight(), Bitmap.Config.ARGB_8888 );
			join( first, second, out );
			first.recycle();
			second.recycle();
			if( portrait )
				out = transform( out, false, false, 90 );
			writeJpeg( out, path );
			float scale = Math.min( (float)screenWidth / out.getWidth(), (float)screenHeight / out.getHeight() );
			int w = Math.max( 1, Math.round( out.getWidth() * scale ) );
			int h = Math.max( 1, Math.round( out.getHeight() * scale ) );
			writeJpeg( Bitmap.createScaledBitmap( out, w, h, true ), previewPath );
			return 0;
		}
		catch( Exception ex )
		{
			Log.e( TAG, "save", ex );
			return -3;
		}
	}
	
	/** Drops the edit images */
	public static void endEdit()
	{
		synchronized( lock )
		{ editShots = null; }
	}
	
	/**
	 * Converts the NV21 preview frame of width x height into bmp, mirrored left to right when
	 * mirror and turned 180 degrees when turned. Once shot 0 is kept, it fills its side of the
	 * split and the live frame the other. A line marks the split.
	 */
	public static int frame( int width, int height, long timestamp, byte[] nv21, Bitmap bmp, boolean mirror, boolean turned )
	{
		int w = Math.min( width, bmp.getWidth() );
		int h = Math.min( height, bmp.getHeight() );
		int[] row = new int[w];
		int[] frozenRow = null;
		Bitmap still;
		int split, along;
		synchronized( lock )
		{
			if( shots[0] != null && ( frozen == null || frozenWidth != w || frozenHeight != h || frozenMirror != mirror || frozenTurned != turned ) )
			{
				frozen = decode( shots[0], w, h, mirror, turned );
				frozenWidth = w;
				frozenHeight = h;
				frozenMirror = mirror;
				frozenTurned = turned;
			}
			still = frozen;
			along = ori;
			split = splitPosition( along == SplitSettings.VERTICAL ? h : w, value );
		}
		if( still != null )
			frozenRow = new int[w];
		for( int y = 0; y < h; y++ )
		{
			// Output row y shows source row sy, and output column x source column sx.
			int sy = turned ? h - 1 - y : y;
			int yBase = sy * width;
			int uvBase = width * height + ( sy >> 1 ) * width;
			for( int x = 0; x < w; x++ )
			{
				int sx = ( mirror != turned ) ? w - 1 - x : x;
				int luma = ( nv21[yBase + sx] & 0xff ) - 16;
				int uv = uvBase + ( sx & ~1 );
				int v = ( nv21[uv] & 0xff ) - 128;
				int u = ( nv21[uv + 1] & 0xff ) - 128;
				if( luma < 0 )
					luma = 0;
				int y1192 = 1192 * luma;
				int r = clamp( ( y1192 + 1634 * v ) >> 10 );
				int g = clamp( ( y1192 - 833 * v - 400 * u ) >> 10 );
				int b = clamp( ( y1192 + 2066 * u ) >> 10 );
				row[x] = 0xff000000 | ( r << 16 ) | ( g << 8 ) | b;
			}
			if( frozenRow != null )
			{
				still.getPixels( frozenRow, 0, w, 0, y, w, 1 );
				for( int x = 0; x < w; x++ )
					if( ( along == SplitSettings.VERTICAL ? y : x ) < split )
						row[x] = frozenRow[x];
			}
			if( along == SplitSettings.VERTICAL )
			{
				if( y == split || y == split - 1 )
					Arrays.fill( row, LINE_COLOR );
			}
			else if( split > 0 && split <= w )
			{
				row[split - 1] = LINE_COLOR;
				if( split < w )
					row[split] = LINE_COLOR;
			}
			bmp.setPixels( row, 0, w, 0, y, w, 1 );
		}
		return 0;
	}

	static int clamp( int c )
	{ return c < 0 ? 0 : ( c > 255 ? 255 : c ); }

	static int splitPosition( int length, int percent )
	{ return length * percent / 100; }

	/**
	 * Writes first and second joined at the split into out, all three of one size: the first shot
	 * before the split (left, or top for a vertical split), the second after it. The seam is
	 * blend / 100 of a quarter of the split side wide, with the shots mixed linearly across it, and
	 * the filter is applied to the result.
	 */
	static void join( Bitmap first, Bitmap second, Bitmap out )
	{
		int w = out.getWidth(), h = out.getHeight();
		boolean vertical;
		int split;
		float seam;
		float[] m;
		synchronized( lock )
		{
			vertical = ( ori == SplitSettings.VERTICAL );
			split = splitPosition( vertical ? h : w, value );
			seam = blend * ( vertical ? h : w ) / 400f;
			m = ( filter != null ) ? filter.getArray() : null;
		}
		int[] a = new int[w], b = new int[w];
		for( int y = 0; y < h; y++ )
		{
			first.getPixels( a, 0, w, 0, y, w, 1 );
			second.getPixels( b, 0, w, 0, y, w, 1 );
			for( int x = 0; x < w; x++ )
			{
				// Weight of the first shot: 1 before the seam, 0 after it.
				float d = ( vertical ? y : x ) + 0.5f - split;
				float wa = ( seam <= 0 ) ? ( d < 0 ? 1 : 0 ) : Math.max( 0, Math.min( 1, 0.5f - d / seam ) );
				int r = mix( a[x] >> 16, b[x] >> 16, wa );
				int g = mix( a[x] >> 8, b[x] >> 8, wa );
				int bl = mix( a[x], b[x], wa );
				if( m != null )
				{
					int r2 = clamp( Math.round( m[0] * r + m[1] * g + m[2] * bl + m[4] ) );
					int g2 = clamp( Math.round( m[5] * r + m[6] * g + m[7] * bl + m[9] ) );
					bl = clamp( Math.round( m[10] * r + m[11] * g + m[12] * bl + m[14] ) );
					r = r2;
					g = g2;
				}
				a[x] = 0xff000000 | ( r << 16 ) | ( g << 8 ) | bl;
			}
			out.setPixels( a, 0, w, 0, y, w, 1 );
		}
	}

	static int mix( int a, int b, float wa )
	{ return Math.round( ( a & 0xff ) * wa + ( b & 0xff ) * ( 1 - wa ) ); }

	/** Decodes a JPEG at width x height (0 keeps its size), mirrored and turned as asked; null when it does not decode */
	static Bitmap decode( byte[] jpeg, int width, int height, boolean mirror, boolean turned )
	{
		Bitmap bmp = BitmapFactory.decodeByteArray( jpeg, 0, jpeg.length );
		if( bmp == null )
			return null;
		if( width > 0 && height > 0 )
			bmp = fit( bmp, width, height );
		return transform( bmp, mirror, turned, 0 );
	}

	static Bitmap fit( Bitmap bmp, int width, int height )
	{
		if( bmp.getWidth() == width && bmp.getHeight() == height )
			return bmp;
		return Bitmap.createScaledBitmap( bmp, width, height, true );
	}

	/** Mirrors left to right, turns 180 degrees and then turns by degrees clockwise, as asked */
	static Bitmap transform( Bitmap bmp, boolean mirror, boolean turned, int degrees )
	{
		Matrix matrix = new Matrix();
		if( mirror )
			matrix.postScale( -1, 1 );
		if( turned )
			matrix.postRotate( 180 );
		matrix.postRotate( degrees );
		if( matrix.isIdentity() )
			return bmp;
		return Bitmap.createBitmap( bmp, 0, 0, bmp.getWidth(), bmp.getHeight(), matrix, false );
	}

	static void writeJpeg( Bitmap bmp, String path ) throws Exception
	{
		OutputStream out = new FileOutputStream( path );
		try
		{
			if( !bmp.compress( Bitmap.CompressFormat.JPEG, 95, out ) )
				throw new Exception( "JPEG compression failed" );
		}
		finally
		{ out.close(); }
	}
}
