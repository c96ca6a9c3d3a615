/*
 * Shows a character's profile screen and lets the player change the handle and the three avatar
 * pictures. onCreate picks the character from the "characterID" extra or falls back to the user
 * character, then fills the layout, inflating a game-specific stats block. A handle edit is
 * checked and saved when the editor action fires, with an alert on bad input, and checked again
 * silently in onPause. Tapping an avatar disables it and opens an image picker whose request code
 * is the view's id; onActivityResult scales and stores the chosen image, and onResume enables the
 * avatar views again.
 */
package com.taldevik.ace;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.util.Log;
import android.view.Display;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;

import org.json.JSONException;

/**
 * Character throughout refers to this package's own class, which shadows java.lang.Character.
 */
public class Profile extends Activity implements View.OnClickListener, TextView.OnEditorActionListener
{
	protected static final int AVATAR_WIDTH = 126;
	protected static final int AVATAR_HEIGHT = 84;
	protected static final int AVATAR_POS = 1;
	protected static final int AVATAR_NEUTRAL = 2;
	protected static final int AVATAR_NEG = 3;
	
	private ImageView mAvatarPosView = null;
	private ImageView mAvatarNeutralView = null;
	private ImageView mAvatarNegView = null;
	/**
	 * Handle shown when the screen was created; both handle checks compare against it to skip an
	 * unchanged name, and it is not updated after a save.
	 */
	private String mOldHandle;
	
	
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		
		Ace.updateApplicationContextIfNeeded(getApplicationContext());
		
		if(MessageInterface.getInstance() != null)
		{
			MessageInterface.getInstance().setNewContext(this);
		}
		
		Display display = getWindowManager().getDefaultDisplay(); 
		// Full-screen is requested only when the display measures exactly 320 by 480 pixels; any
		// other size keeps the status bar.
		if (display.getWidth() == 320 && display.getHeight() == 480)
		{
			getWindow().setFlags(        
					WindowManager.LayoutParams.FLAG_FULLSCREEN,      
					WindowManager.LayoutParams.FLAG_FULLSCREEN);        
		}
		setContentView(R.layout.profile);
		
		Bundle myBundle = getIntent().getExtras();
		Character userChar;
		// No extras, or extras without characterID, select the user's own character; if the id
		// lookup returns null, nothing below is filled.
		if(myBundle == null || myBundle.isEmpty())
		{
			userChar = Character.getUserCharacter();
		}
		else
		{
			String charID = myBundle.getString("characterID");
			if(charID != null)
			{
				userChar = Character.getCharacterWithID(charID);
			}
			else
			{
				userChar = Character.getUserCharacter();
			}
		}
		
		if(userChar != null)
		{
			getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
			EditText handleView = (EditText)findViewById(R.id.profile_name_field);
			handleView.setText(userChar.getHandle());
			handleView.setOnEditorActionListener(this);
			mOldHandle = userChar.getHandle();

			
			mAvatarPosView = (ImageView)findViewById(R.id.profile_pic_positive);
			AsyncImage avatarPos = userChar.getAvatarPos();
			// A null avatar leaves the layout's own image in place; a present one is handed its
			// view through registerForUpdate.
			if(avatarPos != null)
			{
				avatarPos.registerForUpdate(mAvatarPosView);
			}
			mAvatarPosView.setOnClickListener(this);
			
			mAvatarNeutralView = (ImageView)findViewById(R.id.profile_pic_default);
			AsyncImage avatarNeutral = userChar.getAvatarNeutral();
			if(avatarNeutral != null)
			{
				avatarNeutral.registerForUpdate(mAvatarNeutralView);
			}
			mAvatarNeutralView.setOnClickListener(this);
			
			mAvatarNegView = (ImageView)findViewById(R.id.profile_pic_negative);
			AsyncImage avatarNeg = userChar.getAvatarNeg();
			if(avatarNeg != null)
			{
				avatarNeg.registerForUpdate(mAvatarNegView);
			}
			mAvatarNegView.setOnClickListener(this);
			
			
			//fill in level, xp, money, etc text views
			TextView levelView = (TextView)findViewById(R.id.profile_level_value);
			levelView.setText(String.valueOf(userChar.getXPLevel()));
			TextView xpView = (TextView)findViewById(R.id.profile_xp_value);
			xpView.setText(String.valueOf(userChar.getTotalXP()));
			TextView cashView = (TextView)findViewById(R.id.profile_cash_value);
			cashView.setText(Util.moneyString(userChar.getTotalCash()));
			TextView popView = (TextView)findViewById(R.id.profile_popularity_value);
			popView.setText(String.valueOf(userChar.getPopularity()));
			TextView friendCodeView = (TextView)findViewById(R.id.profile_friend_code_value);
			friendCodeView.setText(userChar.getCharacterID());
			TextView linkIDView = (TextView)findViewById(R.id.profile_linkid_value);
			// Only the first 8 characters of the private id are shown; a null id leaves the field
			// as the layout defines it.
			if(userChar.getPrivateID() != null){
				if(userChar.getPrivateID().length() > 8)
				{
					linkIDView.setText(userChar.getPrivateID().substring(0, 8));
				}
				else
				{
					linkIDView.setText(userChar.getPrivateID());
				}
			}

			//stats go here - add the game specific stats layout	
			TextView stats_tv = null;
			LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			RelativeLayout statsChiclet = (RelativeLayout)findViewById(R.id.profile_stats_block);			
			
			// The stats layout is inflated into the stats block, so its value views are then found
			// through the activity's findViewById; with neither flag set the block gets no
			// content.
			if(Ace.isBlackjack()){
				inflater.inflate(R.layout.profile_stats_blackjack, statsChiclet, true);
				stats_tv = (TextView)findViewById(R.id.profile_totalhands_value);	
				stats_tv.setText(String.valueOf(userChar.getHandsPlayed()));				
				stats_tv = (TextView)findViewById(R.id.profile_blackjacks_value);	
				stats_tv.setText(String.valueOf(userChar.getHandsBlackjacks()));				
				stats_tv = (TextView)findViewById(R.id.profile_handswon_value);	
				stats_tv.setText(String.valueOf(userChar.getHandsWon()));				
				stats_tv = (TextView)findViewById(R.id.profile_handslost_value);	
				stats_tv.setText(String.valueOf(userChar.getHandsLost()));				
				stats_tv = (TextView)findViewById(R.id.profile_handspushed_value);	
				stats_tv.setText(String.valueOf(userChar.getHandsPushed()));
				
			} else if(Ace.isCardAce()){
				inflater.inflate(R.layout.profile_stats_cardace, statsChiclet, true);					
				
				RelativeLayout tmpLayout = (RelativeLayout)findViewById(R.id.profile_best_hand_content);				
				//populate the best hand
				if(userChar.getStats() != null)
				{
					if(userChar.getStats().has("bestHand"))
					{
						try
						{
							// cards overlap, each one 20dp further to the right
							String bestHand = userChar.getStats().getString("bestHand");
							String[] bestHandArray = bestHand.split(",");
							// Anything other than exactly five comma-separated cards is skipped;
							// with 40dp cards in 20dp steps, the fifth starts at 80dp and the hand
							// spans 120dp.
							if(bestHandArray != null && bestHandArray.length == 5)
							{
								int x = 0;
								for(String cardString : bestHandArray)
								{
									Card cardView = new Card(cardString, this);
									RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(Util.dpAsPx(40), Util.dpAsPx(56));
									params.setMargins(x,0,0,0);
									tmpLayout.addView(cardView, params);
									cardView.reveal(false);
									x += Util.dpAsPx(20);
								}
							}
						}
						catch (JSONException e)
						{
							e.printStackTrace();
						}
					}					
				}
				
				//handsWon
				stats_tv = (TextView)findViewById(R.id.profile_total_hands_won_value);	
				stats_tv.setText(String.valueOf(userChar.getTotalHandsWon()));
				
				//total pots bought
				stats_tv = (TextView)findViewById(R.id.profile_total_pots_bought_value);	
				stats_tv.setText(String.valueOf(userChar.getTotalPotsBought()));
				
				//total hands played
				stats_tv = (TextView)findViewById(R.id.profile_total_hands_played_value);	
				stats_tv.setText(String.valueOf(userChar.getTotalHandsPlayed()));

				//total eliminations
				stats_tv = (TextView)findViewById(R.id.profile_players_eliminated_value);	
				stats_tv.setText(String.valueOf(userChar.getPlayersEliminated()));				
				
			}
			
			TextView giftsGivenView = (TextView)findViewById(R.id.profile_giftsgiven_value);
			giftsGivenView.setText(String.valueOf(userChar.getGiftsGiven()));
			TextView giftsReceivedView = (TextView)findViewById(R.id.profile_giftsreceived_value);
			giftsReceivedView.setText(String.valueOf(userChar.getGiftsReceived()));
			ScrollView profileScrollingView = (ScrollView)findViewById(R.id.profile_scrolling_panel);
			profileScrollingView.setVerticalScrollBarEnabled(false);
			
			//achievements
			LinearLayout mostRecentAwardsView = (LinearLayout)findViewById(R.id.profile_mostrecent_content);
			LinearLayout allAwardsView = (LinearLayout)findViewById(R.id.profile_all_awards);
			// AwardList is only constructed here with both target layouts; this activity keeps no
			// reference to it.
			new AwardList(this, userChar.getCharacterID(), true, mostRecentAwardsView, allAwardsView);
		}
	}
	
	@Override
	public void onResume()
	{
		super.onResume();
		// onClick disabled the tapped avatar so a second picker cannot be launched; re-enabling
		// here makes all three tappable again, and any exception is swallowed so resume continues.
		try
		{
			findViewById(R.id.profile_pic_positive).setEnabled(true);
			findViewById(R.id.profile_pic_default).setEnabled(true);
			findViewById(R.id.profile_pic_negative).setEnabled(true);
		}
		catch(Exception e)
		{
			
		}
	}
	
	@Override
	public void onPause()
	{
		try
		{
			TextView currentNameView = (TextView)findViewById(R.id.profile_name_field);
			CharSequence currentName = currentNameView.getText().toString();
			// Same check as onEditorAction but with no alert, so an empty, unchanged or invalid
			// handle is dropped silently; exceptions are swallowed so super.onPause still runs.
			if(currentName != null && !currentName.equals("") && !currentName.equals(mOldHandle))
			{
				//check to see if it's valid
				boolean isValid = true;
				final int length = currentName.length();
				for(int i = 0; i < length; ++i)
				{
					char c = currentName.charAt(i);
					if((c < 'a' || c > 'z') &&
					   (c < 'A' || c > 'Z') &&
					   (c < '0' || c > '9'))
					{
						isValid = false;
						break;
					}
				}
				// Parsed as (isValid && length > MAX) || length < MIN; since isValid is already
				// false after a bad character, this amounts to requiring MIN ≤ length ≤ MAX.
				if(isValid && length > Character.MAX_HANDLE_LENGTH || length < Character.MIN_HANDLE_LENGTH)
				{
					isValid = false;
				}
				
				if(isValid)
				{
					Character.getUserCharacter().setHandle(currentName.toString());
					Character.getUserCharacter().save();
				}
			}
		}
		catch(Exception e)
		{
			
		}
		super.onPause();
	}
	
	@Override
	public void onClick(View v)
	{
		// The three avatar views share one handler, and their id doubles as the request code so
		// onActivityResult knows which slot to fill.
		switch(v.getId())
		{
			case R.id.profile_pic_positive:
			case R.id.profile_pic_default:
			case R.id.profile_pic_negative:
				v.setEnabled(false);
				Intent photoPickerIntent = new Intent(Intent.ACTION_PICK);
				photoPickerIntent.setType("image/*");
				startActivityForResult(photoPickerIntent, v.getId());
		}
	}
	
	@Override
	protected void onActivityResult(final int requestCode, final int resultCode, final Intent data)
	{
		super.onActivityResult(requestCode, resultCode, data);
		if(data != null)
		{
			switch(requestCode) { 
				case R.id.profile_pic_positive: 
				case R.id.profile_pic_default:
				case R.id.profile_pic_negative:
					if(resultCode != RESULT_CANCELED) 
					{ 
						if(data.getData() != null && data.getData().getPath() != null)
						{
							Log.d("blackjack", "Profile::onActivityResult - path: " + data.getData().getPath());
							SharedPreferences localUserData = getSharedPreferences(
									"AceUserData", Context.MODE_PRIVATE);
							final SharedPreferences.Editor userEditor = localUserData.edit();
							try
							{
								Uri selectedImage = data.getData();
								String[] filePathColumn = {MediaStore.Images.Media.DATA};

								// The picked content Uri is turned into a file path through the
								// MediaStore DATA column, because decodeFile below needs a path; a
								// failed query or an empty cursor ends in the generic catch.
								Cursor cursor = getContentResolver().query(
										selectedImage, filePathColumn, null, null, null);
								cursor.moveToFirst();

								int columnIndex = cursor.getColumnIndex(filePathColumn[0]);
								String filePath = cursor.getString(columnIndex);
								cursor.close();

								BitmapFactory.Options options = new BitmapFactory.Options();
		                        // 16 KB scratch buffer used while decoding.
		                        options.inTempStorage = new byte[16 * 1024];
								// A camera photo is not decoded at its full size: it is halved as
								// often as it stays larger than the avatar.
								options.inJustDecodeBounds = true;
								BitmapFactory.decodeFile(filePath, options);
								options.inSampleSize = 1;
								// E.g. a 2048×1536 photo: the sample size doubles to 2, 4, 8, 16
								// while both halved sizes still exceed 126×84; at 16 the next
								// width would be 64, so it stops, decodes 128×96, and
								// createScaledBitmap stretches that to exactly 126×84.
								while (options.outWidth / (options.inSampleSize * 2) > AVATAR_WIDTH && options.outHeight / (options.inSampleSize * 2) > AVATAR_HEIGHT)
								{
									options.inSampleSize *= 2;
								}
								options.inJustDecodeBounds = false;
								Bitmap localImageOrig = BitmapFactory.decodeFile(filePath, options);
								Bitmap localImage =
									Bitmap.createScaledBitmap(localImageOrig, AVATAR_WIDTH, AVATAR_HEIGHT, true);
								// Only the scaled copy is kept; the decoded bitmap is recycled
								// once the copy exists.
								localImageOrig.recycle();
								
								// The same name serves as the preference key, the upload name and
								// the cache file name, e.g. avatarNeg.png for the negative slot.
								String imageName = null;
								if(requestCode == R.id.profile_pic_positive)
								{
									Character.getUserCharacter().setAvatarPos(localImage);
									mAvatarPosView.setImageBitmap(localImage);
									// The preference stores the picked Uri, not the image; the
									// scaled image goes to the character, the upload and the cache
									// PNG.
									userEditor.putString("avatarPos", selectedImage.toString());
									imageName = "avatarPos";
								}
								else if(requestCode == R.id.profile_pic_default)
								{
									Character.getUserCharacter().setAvatarNeutral(localImage);
									mAvatarNeutralView.setImageBitmap(localImage);
									userEditor.putString("avatarNeutral", selectedImage.toString());
									imageName = "avatarNeutral";
								}
								else if(requestCode == R.id.profile_pic_negative)
								{
									Character.getUserCharacter().setAvatarNeg(localImage);
									mAvatarNegView.setImageBitmap(localImage);
									userEditor.putString("avatarNeg", selectedImage.toString());
									imageName = "avatarNeg";
								}
								// commit writes the preferences synchronously before the upload
								// and the cache write, so a failure after this point still leaves
								// the preference saved.
								userEditor.commit();
								Character.getUserCharacter().uploadImage(localImage, imageName);
							
								File fileToWrite = new File(getCacheDir(), imageName + ".png");		
								FileOutputStream outStream = new FileOutputStream(fileToWrite);		
								// PNG is lossless, so the quality value 100 has no effect for this
								// format.
								localImage.compress(Bitmap.CompressFormat.PNG, 100, outStream);
								outStream.close();
							}
							catch (FileNotFoundException e)
							{
								e.printStackTrace();
							}
							catch (IOException e)
							{
								e.printStackTrace();
							}
							catch (Exception e)
							{
								e.printStackTrace();
							}
						}
					} 
		
				break; 
			} 
		}
	}

	@Override
	public boolean onEditorAction(TextView v, int actionId, KeyEvent event)
	{
		boolean retValue = false;
		// Returns true, consuming the action, only for a non-empty handle that differs from
		// mOldHandle; otherwise false leaves the action to the editor.
		if(v.getId() == R.id.profile_name_field)
		{
			CharSequence newHandle = v.getText().toString();
			if(newHandle != null && !newHandle.equals("") && !newHandle.equals(mOldHandle))
			{
				boolean isValid = true;
				String alertText = null;
				final int length = newHandle.length();
				for(int i = 0; i < length; ++i)
				{
					char c = newHandle.charAt(i);
					if((c < 'a' || c > 'z') &&
					   (c < 'A' || c > 'Z') &&
					   (c < '0' || c > '9'))
					{
						isValid = false;
						alertText = "Handle must be made up of letters & numbers only.";
						break;
					}
				}
				if(isValid && length > Character.MAX_HANDLE_LENGTH || length < Character.MIN_HANDLE_LENGTH)
				{
					isValid = false;
					alertText = "Handle must be 2 - 12 letters.";
				}
				
				if(isValid)
				{
					Character.getUserCharacter().setHandle(newHandle.toString());
					Character.getUserCharacter().save();
				}
				else
				{
					// On bad input nothing is saved and the non-cancelable alert needs OK to
					// close; the field keeps the rejected text, so onPause checks it again.
					AlertDialog.Builder builder = new AlertDialog.Builder(this);
					builder.setTitle("Invalid Handle")
						   .setMessage(alertText)
						   .setCancelable(false)
						   .setPositiveButton("OK", new DialogInterface.OnClickListener() 
						   {
						       @Override
						       public void onClick(DialogInterface dialog, int id) 
						       {
						            dialog.dismiss();
						       }
						   });
					AlertDialog alert = builder.create();
					alert.show();
				}
				
				retValue = true;				
			}
		}
				
		return retValue;
	}
}
