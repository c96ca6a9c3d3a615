/*
 * Downloads server alerts and turns each one into an on-screen action: an invitation popup, an
 * award display, a blast handed to the Dealer, or a plain message popup. One shared instance and
 * one static context are set up by createInstance, and setNewContext can replace the context
 * later. downloadGeneralAlerts passes a callback that schedules the next download 10 seconds after
 * each completion for as long as the static connect-again flag is true. downloadAlertForType runs
 * once and does not reschedule. The invitation popup's buttons call back into onClick, which
 * starts the Game activity with the table ID saved from the most recent invite alert.
 */
package com.taldevik.ace;

import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.util.Log;
import android.view.View;

import java.util.Random;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implements OnClickListener so that the outer instance can be passed as the listener for both
 * buttons of the invitation popup.
 */
public class MessageInterface implements View.OnClickListener {
    /**
     * getInstance returns null until createInstance has run.
     */
    private static MessageInterface mMessageInterface = null;
    /**
     * Static, so every instance and callback uses the context most recently set by createInstance
     * or setNewContext.
     */
    private static Context mContext = null;
	
    /**
     * Each invite alert overwrites this value, so if one batch holds two invites, ACCEPT on either
     * popup joins the table of the last one.
     */
    private int mInviteTableID;
    
    /**
     * Read at each general-alert completion, so setConnectAgain(false) stops polling after the
     * download already in progress, not at once.
     */
    private static boolean mConnectAgain = true;
    
    private static final String[] mAdviceMessages = new String[] {
        "You can flick your profile photo up or down to show whether you're happy or sad!",
        "You can add other players to your Friends List by clicking their icon. You can join games your friends are playing from the Friends List!",
        "Looking for another fix of Self Aware Games? Try Taxiball for iPhone! Available on the App Store now!",
        "You can use your Friends List to see who's online, and join your friends' games!",
        "Every day you log in, you earn a bunch of chips! Log in every day to maximize your free chips!",
        "Want to play to the tune of your own music? No problem! You can mute the music or the SFX from the Settings menu!"
    };
	
    /**
     * Replaces any earlier instance, so references obtained before this call keep pointing at the
     * old object.
     */
    public static void createInstance(Context context) {
    	mMessageInterface = new MessageInterface();
    	mContext = context;
    	
        mContext = context;
    }
    
    public static MessageInterface getInstance() {
        return mMessageInterface;
    }    // ** getInstance
    
    public static void setConnectAgain(boolean inOnOff) {
    	mConnectAgain = inOnOff;
    }
    
    public void setNewContext(Context newContext) {
        mContext = newContext;
        
        mContext = newContext;
    }    // ** setNewContext
    
    public static String randomAdviceMessage() {
        Random rand = new Random();
        // nextInt(6) returns an index from 0 to 5, so each of the six messages can be chosen.
        return mAdviceMessages[rand.nextInt(mAdviceMessages.length)];
    }    // ** randomAdviceMessage
    
	public void downloadGeneralAlerts() {
        Server server = Server.getInstance();
        
        // Passing true marks the callback as the repeating one, which keeps the polling loop
        // going.
        server.downloadGeneralAlerts(new DownloadedAlertsCallBack(true));
    }
	
    public void downloadAlertForType(String inType) {
        Server server = Server.getInstance();
        
        // Passing false means the callback never schedules another download.
        server.downloadAlertForType(inType, new DownloadedAlertsCallBack(false));
    }
	
    @Override
    public void onClick(View v) {
        // Only the two popup buttons are handled, and clicks from any other view id are ignored.
        switch(v.getId()) {
            case R.id.popup_modal_right_button:
                doAcceptInvitation();
                break;
            case R.id.popup_modal_left_button:
                doDeclineInvitation();
                break;
        }    // ** switch
    }    // ** onClick
    
    protected void doAcceptInvitation() {
        // Post the accept so it runs after the click callback has returned.
        Handler h = new Handler();
        // new Handler() binds to the looper of the calling thread, which here is the thread that
        // delivered the click.
        h.post(new Runnable() {
            @Override
            public void run() {
                Intent i = new Intent();
		        i.setClass(mContext, Game.class);
		        // The table ID is sent as a String, while buyInID is sent as an int of -1.
		        i.putExtra("tableID", String.valueOf(mInviteTableID));
		        i.putExtra("buyInID", -1);
		        i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		        mContext.startActivity(i);
            }
        });
    }

    protected void doDeclineInvitation() {
        
    }

    /**
     * Reads the parsed reply from mJSON, a field of AceCallBackInterface, after super.onComplete()
     * has run.
     */
    protected class DownloadedAlertsCallBack extends AceCallBackInterface {
        private boolean mIsGeneralRepeatingAlert;
        
        public DownloadedAlertsCallBack(boolean isGeneralRepeatingAlert) {
            mIsGeneralRepeatingAlert = isGeneralRepeatingAlert;
        }

        // General alerts are downloaded again every 10 seconds while reconnecting is enabled.
        @Override
        public void onComplete() { 
            super.onComplete();
            
            // The next download is scheduled before parsing, so a malformed batch does not stop
            // the polling loop.
            if (mIsGeneralRepeatingAlert && mConnectAgain) {
                Handler h = new Handler();
                h.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        downloadGeneralAlerts();
                    }
                }, 10000);
            }
            
            // A reply with no "arrayresult" key is ignored, and the Dealer's first-alert flag is
            // not set for it.
            if (mJSON != null && mJSON.has("arrayresult")) {
                try {
                    JSONArray jsonArray = mJSON.getJSONArray("arrayresult");
                    int alertsCount = jsonArray.length();
                    
                    for (int i = 0; i < alertsCount; i++) {
                        JSONObject alertObject = jsonArray.getJSONObject(i);
                                
                        // Alerts without a "type" key, or with a type other than the four handled
                        // below, are skipped.
                        if (alertObject.has("type")) {
                            String alertType = alertObject.getString("type");
                            if (alertType.equals("invite")) {
                                // getInt throws if "tableID" is missing, and because the try
                                // covers the whole loop, the rest of the batch is then dropped.
                                mInviteTableID = alertObject.getInt("tableID");
                                
                                if (mContext != null) {
                                    PopupModalDialogueView modalDialogue = new PopupModalDialogueView(mContext, 240);
                                    modalDialogue.setTitle("Invitation");
                                    modalDialogue.setText(alertObject.getString("handle") + " has invited you to play at their table.");
                                    // Passing MessageInterface.this routes both button clicks to
                                    // onClick above.
                                    modalDialogue.setupLeftButton("DECLINE", MessageInterface.this, true);
                                    modalDialogue.setupRightButton("ACCEPT", MessageInterface.this, true);
                                    modalDialogue.show();
                                }
                            }
                            else if (alertType.equals("award")) {
                                if (mContext != null) {
                                    AwardView awardView = AwardView.getInstance(mContext);
                                    
                                    awardView.showAward(alertObject.getString("value"));
                                }
                                else {
                                    Log.d("blackjack", "MessageInterface::DownloadedAlertsCallBack::onComplete - no context");
                                }
                            }
                            else if (alertType.equals("blast")) {
                               // The whole alert object goes to the Dealer, and the blast is
                               // dropped if no Dealer exists yet.
                               Dealer dealer = Dealer.getInstance();
                                
                               if (dealer != null) {
                                   dealer.addBlast(alertObject);
                               }
                            }
                            else if (alertType.equals("message")) {
                                PopupModalDialogueView modalDialogue = new PopupModalDialogueView(mContext, 240);
                                // optString returns an empty title when the key is missing, but
                                // getString throws if "text" is missing.
                                modalDialogue.setTitle(alertObject.optString("title"));
                                modalDialogue.setText(alertObject.getString("text"));
                                modalDialogue.show();
                            }
                        }
                    }    // ** for
                    
                    // This is reached only when every alert in the batch parsed without an
                    // exception.
                    Dealer dealer = Dealer.getInstance();
                    if (dealer != null) {
                        dealer.setReceivedFirstAlert(true);
                    }
                    
                    jsonArray.length();
                }    // ** try
                catch (JSONException e) {
                    e.printStackTrace();
                }    // ** catch JSONException
                catch (Exception e) {
                    e.printStackTrace();
                }    // ** catch Exception
            }    // ** if json is not null
        }
    }
}    // ** MessageInterface
