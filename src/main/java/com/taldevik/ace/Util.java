/*
 * Static helpers shared across the app: color lookup by name, integer rounding and abbreviated
 * number text with K/M/B suffixes, dp-to-pixel conversion, one loading overlay, and random card
 * hands for that overlay. The hand builder branches on Ace.isBlackjack() or Ace.isCardAce(); the
 * CardAce branch first fills the nickname lists through addAllWords and then picks an index into
 * them. State lives in static fields: the current overlay, which showLoadingScreenAnimated
 * replaces and hideLoadingScreenAnimated hides; the density that dpAsPx reads; and the parallel
 * word and definition lists.
 */
package com.taldevik.ace;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;

import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Random;

public class Util {
	
    /**
     * Suffix per number of thousands steps: index 0 adds nothing, 1 is "K", 2 is "M", and so on;
     * both formatters clamp the index to the last entry.
     */
    private static final String[] powerSymbols = new String[] {"","K","M","B","T","Q","X"};
	
	/**
	 * Keys are case-sensitive; the role names such as chatBlast and chatSystem reuse the palette
	 * values of green and gold.
	 */
	public static final HashMap<String, Integer> COLOR_MAP = new HashMap() {{
		put("white", 			Color.WHITE);
		put("black", 			Color.BLACK);
		put("blue", 			Color.rgb(51,  153, 255));
		put("gold", 			Color.rgb(255, 204, 0));
		put("red", 				Color.rgb(255, 51,  0));
		put("green", 			Color.rgb(51,  255, 0));
		put("darkDarkGray",	 	Color.rgb(64,  64,  64));
		put("darkGray", 		Color.rgb(162, 162, 162));
		put("lightGray", 		Color.rgb(204, 204, 204));
		put("chatBlast", 		Color.rgb(51, 255, 0));
		put("chatSystem", 		Color.rgb(255, 204, 0));
		put("giftTab", 			Color.rgb(64, 155, 255));
	}};
	
	/**
	 * An unknown name, or null, falls back to white.
	 */
	public static int getColor(String colorName){
		return (COLOR_MAP.containsKey(colorName))? COLOR_MAP.get(colorName): Color.WHITE;
	}
	
	/**
	 * Limits the number to only keep a certain amoutn of digits
	 * i.e. numDigits = 1, 412 => 400
	 * i.e. numDigits = 3, 1242 => 1240
	 * i.e. numDigits = 3, 54 => 54
	 */
	public static int floorInt(int number, int numDigits){
		// Digit count from log10: 1242 gives 3.09, floored to 3, plus 1 is 4. For 0, log10 is
		// negative infinity and the cast yields Integer.MIN_VALUE, so 0 is returned unchanged.
		int curdigits = (int)(Math.floor(Math.log10(number)) + 1);
		if(curdigits <= numDigits) return number;
		// Divides by 10 to the power of the surplus digits, floors, then scales back: 1242 with
		// numDigits 3 gives 1242/10 = 124.2, floored to 124, times 10 is 1240.
		return (int)(Math.floor( (number) / ( Math.pow(10, curdigits - numDigits) ) ) * Math.pow(10, curdigits - numDigits));
	}
	
	/**
	 * The single overlay that both show and hide act on; each show call replaces it with a new
	 * instance.
	 */
	private static LoadingView mUtilLoadingView;
	public static void showLoadingScreenAnimated(boolean animated, ViewGroup parent){
		
		// Detaches the previous overlay from the parent it was added to, so repeated shows do not
		// stack overlays.
		if(mUtilLoadingView != null){
			ViewGroup curParent = (ViewGroup)mUtilLoadingView.getParent();
			curParent.removeView(mUtilLoadingView);
		}
		
		//Loading View.
		final LayoutInflater inflater = (LayoutInflater) parent.getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		// Inflating into the parent returns the parent, so the layout goes into a LoadingView of its own.
		mUtilLoadingView = new LoadingView(parent.getContext());
		// With attachToRoot true, the inflated layout's children become children of the
		// LoadingView itself.
		inflater.inflate(R.layout.loading, mUtilLoadingView, true);
		// Fills the parent; as the last child added it draws above the parent's earlier children.
		parent.addView(mUtilLoadingView, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.FILL_PARENT));
		// Background follows the app variant; if neither variant applies, no background is set
		// here.
		if(Ace.isBlackjack())
			mUtilLoadingView.setBackgroundResource(R.drawable.bj_startup_bg);
		else if(Ace.isCardAce())
			mUtilLoadingView.setBackgroundResource(R.drawable.ca_startup_bg);
		mUtilLoadingView.setVisibility(View.VISIBLE);
		
		// 200 ms fade from fully transparent to opaque.
		if(animated ){
            final AlphaAnimation fadeinAnimation = new AlphaAnimation(0.0f, 1.0f);
            fadeinAnimation.setDuration(200);
            mUtilLoadingView.startAnimation(fadeinAnimation);
		}	
	}
	/**
	 * Does nothing if no overlay was ever shown or it is already hidden; the view stays attached
	 * until the next show detaches it.
	 */
	public static void hideLoadingScreenAnimated(boolean animated){
		if(mUtilLoadingView != null && mUtilLoadingView.getVisibility()==View.VISIBLE){
			if(animated){
				//Animate it out
				final AlphaAnimation fadeoutAnimation = new AlphaAnimation(1.0f, 0.0f);
				// The fade-out runs for 1000 ms, five times the length of the fade-in.
				fadeoutAnimation.setDuration(1000);
				mUtilLoadingView.startAnimation(fadeoutAnimation);
				// Still drawn while the fade runs, then gone.
				mUtilLoadingView.setVisibility(View.INVISIBLE);
			}else{
				mUtilLoadingView.setVisibility(View.INVISIBLE);
			}
		}
	}
	
	/**
	 * Pairs an image ID with a card value. In the CardAce hand the third entry holds a word index
	 * and a nickname instead of a drawable ID and a rank.
	 */
	public static class CardInfo{
		private int mImageID;
		private String mValue;
		public CardInfo(int imageID, String value){
			mImageID = imageID;
			mValue = value;
		}
		
		public int getImageID(){ return mImageID; }
		public String getValue(){ return mValue; }
	}
	
	/**
	 * Stays 1.5 until setPixelDensity is called, so dpAsPx results computed before that call use
	 * 1.5.
	 */
	private static float mPixelDensity = 1.5f;
	/**
	 * 
	 * @param sizeInDP - size in device-independent pixels
	 * @return the size as int size in pixels
	 */
	public static int dpAsPx(int sizeInDP){
		// Adding 0.5 before truncation rounds non-negative results to the nearest pixel: 3 dp at
		// 1.5 gives 4.5 + 0.5 = 5 px.
		return (int)(sizeInDP * mPixelDensity + 0.5f);
	}
	public static void setPixelDensity(float pixelDensity){
		mPixelDensity = pixelDensity;
	}
	public static float getPixelDensity(){
		return mPixelDensity;
	}
	/**
	 * 
	 * @param loadingScreenRes - the resource set we are using
	 * @return - a list of cardInfo
	 */
	public static ArrayList<CardInfo> getRandomHandsForLoadingScreen(Resources loadingScreenRes){
		int numCards = 3;
		ArrayList<CardInfo> ret = new ArrayList(numCards);
		String[] suits = {"club", "diamond", "heart", "spade"};
		String[] values = {"2", "3", "4", "5", "6", "7", "8", "9", "0", "j", "q", "k", "a"};
		Random rand = new Random();
		
		if(Ace.isBlackjack()){
			String suit1;
			String suit2;
			String suit3;
			int value1 = 0;
			int value2 = 0;
			int value3 = 0;
			
			// Suits and ranks are drawn independently, so the hand can repeat a card.
			suit1 = suits[rand.nextInt(4)];
			suit2 = suits[rand.nextInt(4)];
			suit3 = suits[rand.nextInt(4)];
			
			
			value1 = rand.nextInt(13);
			value2 = rand.nextInt(13);
			value3 = rand.nextInt(13);
			
			// Indices 8 to 11 map to "0", "j", "q" and "k" and index 12 to "a", so the first two
			// cards are redrawn until they no longer form a ten-value card plus an ace. The third
			// card and the suits are not checked.
			while( 	(value1 >= 8 && value1 <= 11 && value2 == 12) ||
					(value2 >= 8 && value2 <= 11 && value1 == 12)){   
				//10 value card and an ace, redraw.
				value1 = rand.nextInt(13);
				value2 = rand.nextInt(13);
			}
			
			String val1 = values[value1];
			String val2 = values[value2];
			String val3 = values[value3];
			
			
			//Construct and add the three cards.
			CardInfo card1 = new CardInfo(loadingScreenRes.getIdentifier(suit1 + "_" + val1, "drawable", "com.taldevik.ace"), val1);
			ret.add(card1);
			CardInfo card2 = new CardInfo(loadingScreenRes.getIdentifier(suit2 + "_" + val2, "drawable", "com.taldevik.ace"), val2);
			ret.add(card2);
			CardInfo card3 = new CardInfo(loadingScreenRes.getIdentifier(suit3 + "_" + val3, "drawable", "com.taldevik.ace"), val3);
			ret.add(card3);

		}else if(Ace.isCardAce()){
			//Cardace 
			//Pick one random word definition. 
			addAllWords();
			// The same index selects the nickname from mWords and its hand code from mDefinitions.
			int index = rand.nextInt(mWords.size());
			
			// Rank characters are stored as char codes; '4' and '0' remain in use only when the
			// code is not 2 to 4 characters long.
			int value1 = '4';
			int value2 = '0';
			ArrayList<String> availSuits = new ArrayList(4);
			availSuits.add("club");
			availSuits.add("diamond");
			availSuits.add("heart");
			availSuits.add("spade");
			// Removing the drawn suit from the list makes the two default suits differ.
			int temp = rand.nextInt(availSuits.size());
			String suit1 = availSuits.remove(temp);
			temp = rand.nextInt(availSuits.size());
			String suit2 = availSuits.remove(temp);
			
			String found = mDefinitions.get(index).toLowerCase();
			// A two-character code gives ranks only, with the two different random suits: "AK"
			// becomes 'a' and 'k'.
			if(found.length() == 2){
				value1 = found.charAt(0);
				value2 = found.charAt(1);
			}else if(found.length() == 3){ 
				value1 = found.charAt(1);
				value2 = found.charAt(2);
				suit2 = suit1; //only one suit.
			}else if(found.length() == 4){
				value1 = found.charAt(1);
				value2 = found.charAt(3);
				
				//definition is lowercased, so suit letters are lowercase here
				char f = found.charAt(0);
				if(f == 'c') suit1 = "club";
				else if(f == 'd') suit1 = "diamond";
				else if(f == 'h') suit1 = "heart";
				else if(f == 's') suit1 = "spade";

				f = found.charAt(2);
				if(f == 'c') suit2 = "club";
				else if(f == 'd') suit2 = "diamond";
				else if(f == 'h') suit2 = "heart";
				else if(f == 's') suit2 = "spade";
			}
			
			//Construct card info

			CardInfo card1 = new CardInfo(loadingScreenRes.getIdentifier(suit1 + "_" + (char)value1, "drawable", "com.taldevik.ace"), String.valueOf((char)value1));
			ret.add(card1);
			CardInfo card2 = new CardInfo(loadingScreenRes.getIdentifier(suit2 + "_" + (char)value2, "drawable", "com.taldevik.ace"), String.valueOf((char)value2));
			ret.add(card2);
			
			// The third entry carries the word index in the image-ID slot, along with the nickname
			// text.
			CardInfo card3 = new CardInfo(index , mWords.get(index));
			ret.add(card3);				
		}
		
		// The list is empty when neither variant applies.
		return ret;
	}

	//Word stuff.
	private static ArrayList<String> mWords = null;
	private static ArrayList<String> mDefinitions = null;
	/**
	 * Builds both lists once, and later calls return at once because mWords is no longer null. If
	 * the first call happens when isCardAce() is false, the lists stay empty.
	 */
	public static void addAllWords(){
		if(mWords == null){
			mWords = new ArrayList<String>();
			mDefinitions = new ArrayList<String>();
			
			if(Ace.isCardAce()){
				// Hand codes use A, K, Q, J and 0 for ten. A leading "s" marks a suited hand, and
				// four-character codes give a suit letter before each rank.
				addWord("Pocket Rockets", "AA");
				addWord("Batteries", "AA");
				addWord("Bullets", "AA");
				addWord("Eyes", "AA");
				addWord("Eyes of Texas", "AA");
				addWord("Needles", "AA");
				addWord("Rocky Mountains", "AA");
				addWord("Sharp Tops", "AA");
				addWord("Snake Eyes", "AA");
				addWord("Squirrel ('cause it's the nuts)", "AA");
				addWord("Sticks", "AA");
				addWord("Teepees", "AA");
				addWord("Two Pips", "AA");
				addWord("Big Slick", "AK");
				addWord("Big Ugly", "AK");
				addWord("King Arthur", "AK");
				addWord("Salt Lake Pair", "AK");
				addWord("Santa Barbara", "AK");
				addWord("Walking Back to Houston", "AK");
				addWord("Antony & Cleopatra", "AQ");
				addWord("Big Chick", "AQ");
				addWord("Little Slick", "AQ");
				addWord("Mrs. Slick", "AQ");
				addWord("Apple Jacks", "AJ");
				addWord("Blackjack", "AJ");
				addWord("Hijack", "AJ");
				addWord("Foamy Cleanser", "AJ");
				addWord("Bookends", "A0");
				addWord("Dead Man's Hand", "A8");
				addWord("Slapshot", "A7");
				addWord("The Mile High Club", "A6");
				addWord("High Five", "A5");
				addWord("Plane Crash", "A4");
				addWord("Ashtray", "A3");
				addWord("Acey-Deucy", "A2");
				addWord("Arizona (looks like AZ)", "A2");
				addWord("Hunting Season", "A2");
				addWord("Magnets", "KK");
				addWord("Cowboys", "KK");
				addWord("Gorillas", "KK");
				addWord("Kangaroos", "KK");
				addWord("King Kong", "KK");
				addWord("Divorce (if it loses)", "sKQ");
				addWord("Othello", "KQ");
				addWord("Royal Couple", "KQ");
				addWord("Valentine's Day", "HKHQ");
				addWord("Just Kidding", "KJ");
				addWord("Joking", "KJ");
				addWord("King John", "KJ");
				addWord("Tucson Monster", "KJ");
				addWord("Katie", "K0");
				addWord("Woodcutter", "K0");
				addWord("Bow-Wow", "K9");
				addWord("Canine", "K9");
				addWord("Dogs", "K9");
				addWord("Fido", "K9");
				addWord("Mongrel", "K9");
				addWord("Mutt", "K9");
				addWord("Pedigree", "sK9");
				addWord("Kate (a portmanteau)", "K8");
				addWord("Feast", "K8");
				addWord("Kevin", "K7");
				addWord("Kicks", "K6");
				addWord("Knives", "K5");
				addWord("Seattle Special", "K5");
				addWord("Core (a portmanteau)", "K4");
				addWord("Fork", "K4");
				addWord("Alaska Hand (King Crab)", "K3");
				addWord("King Crab", "K3");
				addWord("Donald", "K2");
				addWord("Calamity Jane", "QQ");
				addWord("Canadian Rockets", "QQ");
				addWord("Ladies", "QQ");
				addWord("Snowshoes", "QQ");
				addWord("Quack", "QJ");
				addWord("Maverick", "QJ");
				addWord("Oedipus", "QJ");
				addWord("Cutie", "Q0");
				addWord("Quint", "Q0");
				addWord("Tarantino", "Q0");
				addWord("Quinine", "Q9");
				addWord("Kuwait", "Q8");
				addWord("Computer Hand", "Q7");
				addWord("Granny Mae", "Q5");
				addWord("Daisy", "Q2");
				addWord("The Incredible", "JJ");
				addWord("Brothers", "JJ");
				addWord("Fishhooks", "JJ");
				addWord("Dyne-o-mite!", "JJ");
				addWord("Two Jakes", "JJ");
				addWord("Braggars", "J9");
				addWord("Jacket", "J8");
				addWord("Railroad", "J6");
				addWord("Motown", "J5");
				addWord("Flat Tire", "J4");
				addWord("Binary (1010)", "00");
				addWord("Dimes", "00");
				addWord("Tension", "00");
				addWord("Dynamite (T & T)", "00");
				addWord("Countdown", "09");
				addWord("Bowling Hand (7-10 split)", "07");
				addWord("Split", "07");
				addWord("Sweet Sixteen", "06");
				addWord("Five & Dime", "05");
				addWord("Merfs", "05");
				addWord("Dime Store", "05");
				addWord("CB Hand", "04");
				addWord("Good Buddy", "04");
				addWord("Over & Out", "04");
				addWord("Roger That", "04");
				addWord("The Trucker", "04");
				addWord("Popeye's Arms", "99");
				addWord("Pothooks", "99");
				addWord("Olds", "98");
				addWord("Betty Hutton", "95");
				addWord("Hard Working Man", "95");
				addWord("Lost World Series", "94");
				addWord("Montana Banana", "92");
				addWord("Twiggy", "92");
				addWord("Piano Keys", "88");
				addWord("Little Olds", "88");
				addWord("Racetracks", "88");
				addWord("Snowmen", "88");
				addWord("Two Fat Ladies", "88");
				addWord("Tahoe", "87");
				addWord("RPM", "87");
				addWord("Eubie", "86");
				addWord("Big Brother (He's watching you.)", "84");
				addWord("Orwell", "84");
				addWord("Candy Canes", "77");
				addWord("Hockey Sticks", "77");
				addWord("Mullets", "77");
				addWord("Trombones (in the big parade)", "76");
				addWord("Double-Down", "74");
				addWord("Dutch Waiter", "73");
				addWord("Swedish Busboy", "73");
				addWord("Beer Hand", "73");
				addWord("The W.H.i.P. (Worst Hand in Poker)", "72");
				addWord("Boots", "66");
				addWord("Cherries", "66");
				addWord("Kicks (on route)", "66");
				addWord("Bus Pass", "65");
				addWord("Nickels", "55");
				addWord("Snakes", "55");
				addWord("Speed Limit", "55");
				addWord("Presto", "55");
				addWord("Colt", "54");
				addWord("Jesse James", "54");
				addWord("Juggernaut", "53");
				addWord("Bomber", "52");
				addWord("Pick-Up", "52");
				addWord("Two Bits", "52");
				addWord("Obama (44th President)", "44");
				addWord("Midlife Crisis", "44");
				addWord("Sailboats", "44");
				addWord("Waltz", "43");
				addWord("Lumberman's Hand", "42");
				addWord("The Answer (Don't Panic!)", "42");
				addWord("Crabs", "33");
				addWord("Treys", "33");
				addWord("Can of Corn", "32");
				addWord("Ducks", "22");
				addWord("Desmond", "22");
				addWord("Swans", "22");
				addWord("Nixon", "22");
				addWord("Self Aware", "5A");
			}
		}
	}
	
	/**
	 * Appends to both lists together so a word and its code share an index; the lists must already
	 * exist, which addAllWords ensures.
	 */
	public static void addWord(String word, String value){
		mWords.add(word);
		mDefinitions.add(value);
	}
	
	public static String intString(int j) {
		// Uses the default locale's grouping, so 1234567 prints as "1,234,567" in a US locale.
		NumberFormat numberFormat = NumberFormat.getInstance();
		return numberFormat.format(j);
	}
	
	public static String moneyString(double j) {
		// Currency format with zero fraction digits, so 1234.6 rounds to "$1,235" in a US locale.
		NumberFormat numberFormat = NumberFormat.getCurrencyInstance();
		numberFormat.setParseIntegerOnly(true);
		numberFormat.setMaximumFractionDigits(0);
		
		return numberFormat.format(j);
		
	}
	
	
	public static String intAsShortString(int num){
		return intAsShortString(num, "");
	}
	
	public static String dollarsAsShortString(int num){
		return intAsShortString(num, "$");
	}
	
	
	public static String intAsShortString(int num, String extra){
		
		NumberFormat formatter = NumberFormat.getInstance();
		
		// Works on the magnitude and puts the sign ahead of the prefix: -1500 with "$" gives
		// "-$1.5K".
		if(num < 0){
			num = -1*num;
			extra = "-"+extra;
		}
		int precision = 0;
		int moneys = num;
		// Values below 1000 return plain digits with no suffix and no grouping, for example "999".
		if(moneys >= 1000){ 
			precision++;
			// Each division by 1000 advances the suffix, so moneys ends between 1000 and 999999.
			// The final division by 1000 accounts for the step counted before the loop.
			while(moneys >= 1000000){
				moneys = moneys/1000;
				precision++;
			}
		
			// Clamps the suffix index to the last entry of powerSymbols.
			if(precision >= powerSymbols.length){
				precision = powerSymbols.length-1;
			}

			if(moneys == 0) return extra+moneys;
			
			String decString = "";
			
			// Picks decimals to keep non-zero digits. 1,234,567 reduces to 1234 with 34 left over,
			// giving 2 decimals and "1.23M". 45,600 keeps 1 decimal, giving "45.6K". 2000 keeps
			// none, giving "2K".
			if(moneys < 10000 && moneys%100 > 0){ decString = "##"; } //hundreds 
			else if(moneys < 100000 && moneys%1000 > 0){ decString = "#"; } //thousand
			else if(moneys >= 1000000){ return ""; }
			
			formatter.setMinimumFractionDigits(decString.length());
			formatter.setMaximumFractionDigits(decString.length());
			
			// The formatter's min and max fraction digits both equal the decString length, and it
			// rounds half-even, so 1.234 prints as 1.23.
			return(extra+formatter.format((float)moneys/1000.0)+powerSymbols[precision]);
		}
		return extra+moneys+powerSymbols[precision];
	}
	
	public static String dollarsAsMediumString(int num){
		return intAsMediumString(num, "$");
	}
	
	/**
	 * Uses the same scheme as intAsShortString, but abbreviates only from 100000 upward and allows
	 * up to three decimals.
	 */
	public static String intAsMediumString(int num, String extra){
		NumberFormat formatter = NumberFormat.getInstance();
		
		if(num < 0){
			num = -1*num;
			extra = "-"+extra;
		}
		int precision = 0;
		int moneys = num;
		// Values below 100000 print as plain digits, for example "99999".
		if(moneys >= 100000){ 
			precision++;
			while(moneys >= 1000000){
				moneys = moneys/1000;
				precision++;
			}
		
			if(precision >= powerSymbols.length){
				precision = powerSymbols.length-1;
			}

			if(moneys == 0) return extra+moneys;
			
			String decString = "";
			
			// 1,234,567 reduces to 1234, and 4 as the last digit selects 3 decimals, giving
			// "1.234M". 45,678,000 reduces to 45678, giving "45.68M". 123,456 stays at precision
			// 1, giving "123.5K".
			if(moneys < 10000 && moneys%10 > 0){ decString = "###"; } //tens
			else if(moneys < 100000 && moneys%100 > 0){ decString = "##"; } //hundreds 
			else if(moneys < 1000000 && moneys%1000 > 0){ decString = "#"; } //thousand
			else if(moneys >= 10000000){ return "";}
			
			formatter.setMinimumFractionDigits(decString.length());
			formatter.setMaximumFractionDigits(decString.length());
			
			return(extra+formatter.format((float)moneys/1000.0)+powerSymbols[precision]);
		}
		return extra+moneys+powerSymbols[precision];
	}
	
	
	
	
}
