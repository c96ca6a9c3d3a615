/*
 * An ImageView whose bitmap comes from a bundled drawable, a PNG in the cache directory, or a
 * Server download, and which relays that bitmap to other ImageViews. getImage tries those sources
 * in that order. Constructors given a file name call init, which marks a download in progress and
 * calls startConnection. Views passed to registerForUpdate in the meantime wait in mOwners until
 * onComplete pushes the bitmap to them and optionally caches it.
 */
package com.taldevik.ace;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Log;
import android.widget.ImageView;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Date;

public class AsyncImage extends ImageView 
{
	private	Bitmap							mBitmap = null;
	private	int								mDefaultImageID = 0;
	private   Context							mContext = null;
	private	String							mRemoteFileName = null;
	private	String							mSaveAsFileName;
	private 	boolean							mDownloading;
	private	ArrayList<ImageView>			mOwners = null;
	private	String							mCharacterID = null;
	private 	boolean 						mIsAvatar = true;

	private Date mStartTime;
	
	public AsyncImage(Context context) 
	{
		this(context, null);
	}
	
	/**
	 * Never returns null: a local hit yields a ready image, and otherwise a non-avatar image that
	 * downloads and caches itself. fileName must be non-null whenever context is non-null.
	 */
	public static AsyncImage getImage(Context context, String fileName, boolean saveToCache)
	{
		Bitmap bitmap = null;
		AsyncImage image;

		if (context != null)
		{
			Resources res = context.getResources();
			// Maps a file name to a resource name, e.g. "Gold-Star.png" becomes "gold_star".
			String drawableName = fileName.toLowerCase().replace('-', '_').replace(".png", "");

			// Try the app's resources
			int resource = res.getIdentifier(drawableName, "drawable", "com.taldevik.ace");
			if (resource != 0)
			{
				BitmapFactory.Options options = new BitmapFactory.Options();
				options.inTempStorage = new byte[16 * 1024];
				bitmap = BitmapFactory.decodeResource(res, resource, options);
			}
			
			// Otherwise do we have you in cache?
			if (bitmap == null)
			{
				File cacheFile = new File(context.getCacheDir(), fileName+".png");
				if (cacheFile.exists())
				{
					BitmapFactory.Options options = new BitmapFactory.Options();
					options.inTempStorage = new byte[16 * 1024];
					bitmap = BitmapFactory.decodeFile(cacheFile.getAbsolutePath());
				}
			}
		}

		if (bitmap != null)
		{
			// Yes, we already have you, and this sets things up for future async requests too
			image = new AsyncImage(context);
			image.setImageBitmap(bitmap);
		}
		else
		{
			// No, we need to download you
			image = new AsyncImage(context, fileName, false);
		}
		
		// Save it to cache?
		if (saveToCache)
			image.saveToFileAfterDownloading(fileName+".png");

		return image;
	}

	public AsyncImage(Context context, String remoteFileName) 
	{
		super(context);
		
		init(context, remoteFileName);
	}

	// Avatar version
	public AsyncImage(Context context, String remoteFileName, int defaultImage, String characterID, boolean saveToCache) 
	{
		// Shows the default drawable, if any, until a bitmap arrives; saveToCache is applied
		// before init so the cache name is set before the download starts.
		super(context);
		
		if( defaultImage != 0 )
		{
			mDefaultImageID=defaultImage;
			setImageResource(defaultImage);
		}
		
		mCharacterID = characterID;
		
		if (saveToCache == true)
		{
			saveToFileAfterDownloading(remoteFileName+".png");
		}
		init(context, remoteFileName);
	}

	// Always cached to file once downloaded
	public AsyncImage(Context context, String remoteFileName, boolean isAvatar) 
	{
		// isAvatar false makes startConnection use downloadGeneralImage instead of the
		// per-character avatar download.
		super(context);
		
		mIsAvatar = isAvatar;
		
		saveToFileAfterDownloading(remoteFileName+".png");
		
		init(context, remoteFileName);
	}

	/**
	 * A null or empty name leaves mDownloading false and mOwners null, so registerForUpdate then
	 * never touches the owner list.
	 */
	public void init(Context context, String remoteFileName)
	{
		mContext = context;
		
		if( null == remoteFileName || remoteFileName.equals("") )
		{
			return;
		}
		
		mRemoteFileName = remoteFileName;
		
		mOwners = new ArrayList<ImageView>();
		// Set before startConnection so views registered from this point on are queued for
		// onComplete.
		mDownloading = true;
		if( null != mBitmap )
		{
			mBitmap = null;
		}
		
		startConnection();
	}
	
	public void startConnection()
    {
		Server server = Server.getInstance();

		if (mIsAvatar == true)
		{
			server.downloadImage(this, mCharacterID);
		}
		else
		{
			server.downloadGeneralImage(this);
		}
    }
	
	/**
	 * A view is added to mOwners at most once; after the download has finished, a view only gets
	 * the current bitmap or the default image.
	 */
	public void registerForUpdate(ImageView imageView)
	{
		// If we've already got a bitmap, just assign it
	    if( null != mBitmap )
		{
			imageView.setImageBitmap(mBitmap);
			imageView.postInvalidate();			
		}
		
	    // otherwise show the default image
		else
		{
			if (mDefaultImageID != 0)
			{
				imageView.setImageResource(mDefaultImageID);
			}
		}
		
		// If we're still downloading, make it known
		if( mDownloading == true )
		{
			Log.d("blackjack", "AsyncImage::registerForUpdate - still downloading, so we'll update the pic when we are done");
			
			if( !mOwners.contains(imageView) )
			{
				mOwners.add(imageView);
				
				// And show the default image once we've confirmed we're not already showing the final one
				if( mDefaultImageID != 0 )
				{
					imageView.setImageResource(mDefaultImageID);
				}
			}
		}
	}
	
	public void saveToFileAfterDownloading(String fileName)
	{
		mSaveAsFileName = fileName;
	}
	
	/**
	 * Recording the bitmap here is what lets registerForUpdate and onComplete hand it on to other
	 * views.
	 */
	@Override
	public void setImageBitmap(Bitmap bm)
	{
		super.setImageBitmap(bm);
		mBitmap = bm;
	}

	public Bitmap getBitmap()
	{
		return mBitmap;
	}
	
	/**
	 * With no bitmap, only the default image is shown and the download state is left as it is.
	 * Otherwise owners get the bitmap, the cache write runs if a save name was set, and the owner
	 * list and remote name are cleared.
	 */
	public void onComplete() // for downloaded/async only
	{
		Server server = Server.getInstance();
		server.setIsNetworkDown(false);
		
		if( null == mBitmap )
		{
			Log.d("blackjack", "AsyncImage::onComplete - Image not found");
			if (mDefaultImageID != 0)
			{
				setImageResource(mDefaultImageID);
			}
		}
		else
		{
			setImageBitmap(mBitmap);
			
			if( null!=mOwners && mOwners.size() > 0 )
			{
				for (ImageView tmpView : mOwners)
				{
					tmpView.setImageBitmap(mBitmap);
				}
				
			}
			
			if( null != mSaveAsFileName && !mSaveAsFileName.equals("") )
			{
				File fileToWrite = new File(mContext.getCacheDir(), mSaveAsFileName);
				// Written as PNG at quality 100; a failed write is only logged and the image stays
				// usable.
				try (FileOutputStream out = new FileOutputStream(fileToWrite))
				{
					mBitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
				}
				catch(Exception e)
				{
					Log.d("blackjack", "AsyncImage::onComplete - could not save bitmap to cache: "+mSaveAsFileName);	
				}
			}
			
			mDownloading = false;
			if( null != mOwners )
			{
				mOwners.clear();
				mOwners = null;
			}
			if( null != mRemoteFileName )
			{
				mRemoteFileName = null;
			}
		}
	}
	
	public String getRemoteFileName()
	{
		return mRemoteFileName;
	}
}
