/*
 * Full-screen lock screen that shows the time, date, a shimmering label and a fingerprint image
 * over the keyguard. Touching the fingerprint restarts the idle frame animation. If the finger is
 * still down after pressHoldDelay, it vibrates, swaps in the unlock animation and finishes the
 * activity when that animation's last frame appears. Pressing volume down three times also
 * finishes it. The static fontSize, customTypeface and bottomBarHeight are written here and read
 * by MaskedTextView on every draw, so they must be set for the label to draw in the right size and
 * place.
 */
package com.zenneria.mfinger;

import android.app.Activity;
import android.app.KeyguardManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.Drawable;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.Handler;
import android.os.Vibrator;
import android.preference.PreferenceManager;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.text.SimpleDateFormat;
import java.util.Calendar;

public class LockActivity extends Activity{
	
	/**
	 * Static, so the lock obtained in disableKeyguard is held beyond a single call; each call to
	 * disableKeyguard replaces both references.
	 */
	protected static KeyguardManager keyguardManager;
	protected static KeyguardManager.KeyguardLock keyguardLock;
	private MaskedTextView maskedTextView;
	/**
	 * Drawable resource id of the background; 0 means a gallery image whose file path is stored
	 * under bgimgpath in the default preferences (see initViews).
	 */
	public static int backgroundResId = R.drawable.bg;
	/**
	 * idleAnimation comes from animframes and plays on each touch; unlockAnimation is rebuilt from
	 * animfpframes each time a hold succeeds.
	 */
	AnimationDrawable unlockAnimation,idleAnimation; 
	// the drawable holds its callback only weakly
	private AnimationEndCallback unlockCallback;
	public static Typeface customTypeface;
	/**
	 * fontSize is set by configureFontForDensity; it keeps its old value (0 at first) when the
	 * density matches no case.
	 */
	public static int fontSize;
	/**
	 * Half the bottom bar's height, measured once the window has focus; MaskedTextView draws its
	 * baseline relative to it.
	 */
	public static int bottomBarHeight;
	private boolean silentMode;
	private AudioManager audioManager;
	private SharedPreferences prefs;
	private ImageView fingerprintView;
	private Vibrator vibrator;
	private boolean soundEnabled,vibrateEnabled;
	private MediaPlayer scanPlayer,denyPlayer;
	private RelativeLayout rootLayout;
	private Animation accessDeniedAnim;
	private int fingerprintHeight;
	private TextView timeView,dateView;
    /**
     * volumeDownPresses counts presses toward the three-press exit; unlockTimes is reloaded from
     * preferences on each resume.
     */
    private int volumeDownPresses = 0,spareCounter = 0,unlockTimes = 3;
    private boolean maskActive = true;
    /**
     * Milliseconds the finger must stay down before the unlock animation starts.
     */
    private int  pressHoldDelay = 1000;
    /**
     * Set on ACTION_DOWN and cleared on ACTION_UP; the delayed runnable reads it to decide whether
     * the hold lasted.
     */
    private boolean touchHeld = false;
    /**
     * Created with the activity, so it posts to the main thread and the delayed runnable can touch
     * views directly.
     */
    private final Handler holdHandler = new Handler();
	@Override
	public void onCreate(Bundle savedInstanceState) {
	    super.onCreate(savedInstanceState);
		/**
		 * Load the user selected background image from SharedPreferences
		 */
		backgroundResId = getSharedPreferences("bgimage_pref", MODE_WORLD_READABLE).getInt("bgimage", R.drawable.bg);
		//disable Keyguard
		disableKeyguard();
	    //Remove the title bar
	    requestWindowFeature(Window.FEATURE_NO_TITLE);
	    // requestWindowFeature must come before setContentView or Android throws;
	    // configureFontForDensity then runs before initViews because initViews applies
	    // customTypeface to the date view.
	    setContentView(R.layout.main2);
	    
	    //Set the Font family for time and date depending upon screen density 
        configureFontForDensity();
	    
	    //Initialize views 
	    initViews(); 
	    
	    /**
	     * Load Access Denied Animation
	     */
	    initAccessDeniedAnim();
	    
	    vibrator = (Vibrator)getSystemService(Context.VIBRATOR_SERVICE);
	    
	    /**
	     * Setup Media Player to play appropriate sounds. It only initializes the sounds.
	     */
	    scanPlayer = MediaPlayer.create(getApplicationContext(), R.raw.scan);
	    denyPlayer = MediaPlayer.create(getApplicationContext(), R.raw.deny);
	    
	    // Must be assigned before isSilentMode, which reads it; silentMode is computed only here,
	    // not on resume.
	    audioManager = (AudioManager)getSystemService(Context.AUDIO_SERVICE);
	    
	    silentMode= isSilentMode();
	}

	private void initAccessDeniedAnim()
	{
		accessDeniedAnim = AnimationUtils.loadAnimation(this, R.anim.accessdenied_alpha);
		// When the alpha animation ends, the masked label text is restored, but only if maskActive
		// is false.
		accessDeniedAnim.setAnimationListener(new Animation.AnimationListener()
		{

			@Override
			public void onAnimationStart(Animation anim)
			{
			}

			@Override
			public void onAnimationRepeat(Animation anim)
			{
			}

			@Override
			public void onAnimationEnd(Animation anim)
			{
				if(!maskActive) {
					maskedTextView.setText(getResources().getText(R.string.masked).toString()); 
				} 
			}});
	}
	
	private void configureFontForDensity()
	{
		DisplayMetrics deviceDensity = getResources().getDisplayMetrics();
        // Maps the density bucket to text size and typeface; for example, DENSITY_HIGH gets 36
        // with the Helvetica Neue Light asset, while low and medium use the default typeface
        // (null). Other densities leave both statics unchanged.
        switch (deviceDensity.densityDpi) {
        // Low Density
        case DisplayMetrics.DENSITY_LOW:
            fontSize = 18;
            customTypeface = null;
            break;
        case DisplayMetrics.DENSITY_MEDIUM:
            fontSize = 24;
            customTypeface = null;
            break;
        case DisplayMetrics.DENSITY_HIGH:
            fontSize = 36;
            customTypeface = Typeface.createFromAsset(getAssets(),"HelveticaNeueLight.ttf");
            break;
        case DisplayMetrics.DENSITY_XHIGH:
            fontSize = 48;
            customTypeface = Typeface.createFromAsset(getAssets(),"HelveticaNeueLight.ttf");
            break;
        case DisplayMetrics.DENSITY_XXHIGH:
            fontSize = 56;
            customTypeface = Typeface.createFromAsset(getAssets(),"HelveticaNeueLight.ttf");
            break;

        default:
            break;
        }
	}
	
	@Override
	public void onWindowFocusChanged (boolean hasFocus) {
		super.onWindowFocusChanged(hasFocus);
		// View heights are known only after layout, so they are read on focus changes rather than
		// in onCreate; this runs on both gaining and losing focus.
		fingerprintHeight = fingerprintView.getHeight();
		// For example, a 120 px bar gives 60, so the label's baseline lands at 60 plus half the
		// font size.
		bottomBarHeight = ((ImageView)findViewById(R.id.imgBottomBar)).getHeight()/2;
		Log.i("FS","BbHeight"+String.valueOf(bottomBarHeight));
	}

	private void loadPreferences()
	{
		// Needs prefs, which onResume assigns just before calling this.
		unlockTimes = prefs.getInt("unlock_times", 3);
		// A stored 0 becomes 1; any other value, negative ones included, is kept as is.
		unlockTimes = (unlockTimes == 0 ? 1 : unlockTimes); // do not allow unlock times to be zero, if yes set it 1
		soundEnabled = prefs.getBoolean("cb_sound", true);
		vibrateEnabled = prefs.getBoolean("cb_vibrate", true);
	}
	
	@SuppressWarnings("deprecation")
	private void initViews()
	{		
		rootLayout = (RelativeLayout)findViewById(R.id.parentlayout);
		// A resource id of 0 leaves no background, and the next line then loads the saved gallery
		// file instead.
		rootLayout.setBackgroundResource(backgroundResId);
		if (backgroundResId == 0) rootLayout.setBackground(Drawable.createFromPath(PreferenceManager.getDefaultSharedPreferences(this).getString("bgimgpath", null)));
		
		fingerprintView = (ImageView)findViewById(R.id.imgFingerPrint);
		fingerprintView.setBackgroundResource(R.drawable.animframes);
		// The animation-list background is the AnimationDrawable; it is not started here, only on
		// touch.
		idleAnimation = (AnimationDrawable) fingerprintView.getBackground();

		timeView = (TextView)findViewById(R.id.txttime);
		dateView = (TextView)findViewById(R.id.txtdate);
		/* Set up the time and date */
		Typeface helveticaNeue = Typeface.createFromAsset(getAssets(),"HelveticaNeueLight.ttf");
		// The time always uses the asset font, while the date uses the density-dependent typeface,
		// which may be null (the default font).
		timeView.setTypeface(helveticaNeue);
		dateView.setTypeface(customTypeface);
		/* Set up the animated label */
		maskedTextView = (MaskedTextView)findViewById(R.id.maskedText);
		maskedTextView.setText(getResources().getText(R.string.masked).toString()); 
		// Starting the label makes each of its draws request another, so the shimmer runs
		// continuously.
		maskedTextView.setStart(true);
		updateDate();
		
		/**
         * Handle the fingerprint image touch. If the user keeps touching the fingerprint
         * image for the press-hold delay, the unlock animation runs and the screen gets
         * unlocked once its last frame is shown. Lifting the finger earlier cancels the unlock.
         */
        fingerprintView.setOnTouchListener(new android.view.View.OnTouchListener() {

            @Override
            public boolean onTouch(View v, MotionEvent event) {

                if (event.getAction() == MotionEvent.ACTION_DOWN) {                 
                    // A running idle animation is stopped and reset to frame 0 so every touch
                    // replays it from the start; start() follows in either case.
                    if(idleAnimation.isRunning())
                    {
                        idleAnimation.stop();
                        idleAnimation.selectDrawable(0);
                        idleAnimation.start();
                    }
                    idleAnimation.start();      
                    touchHeld = true;
                    // Drops any earlier pending hold check, so a quick second tap does not inherit
                    // the first tap's timer.
                    holdHandler.removeCallbacksAndMessages(null);
                    holdHandler.postDelayed(new Runnable() {
                        
                        @Override
                        public void run() {
                            // Runs pressHoldDelay ms after the latest ACTION_DOWN; for example,
                            // down at 0 ms and up at 600 ms means the 1000 ms check sees false and
                            // does nothing.
                            if(touchHeld) {
                                /* vibrate the phone, unlock the screen */
                                if(vibrateEnabled)
                                	vibrator.vibrate(40);
                                // Setting the new background replaces the idle animation; the view
                                // is passed as the wrapped callback so frame changes still redraw
                                // it.
                                fingerprintView.setBackgroundResource(R.drawable.animfpframes);
                                unlockAnimation = (AnimationDrawable) fingerprintView.getBackground();
                                unlockAnimation.setCallback(unlockCallback = new AnimationEndCallback(unlockAnimation, fingerprintView) { 
                                    @Override
                                    public void onLastFrame()
                                    {
                                        // run out animation
                                        finish();overridePendingTransition(0, R.anim.fadeout);
                                    }
                                });                         
                                // Started after setCallback, so every frame change, including the
                                // last, passes through AnimationEndCallback, which finishes with
                                // the fadeout transition.
                                unlockAnimation.start();
                            }
                        }
                    }, pressHoldDelay);
                }
                else if(event.getAction()== MotionEvent.ACTION_UP)
                    touchHeld = false;
                
                // Consuming ACTION_DOWN is what lets this listener receive the later ACTION_UP.
                return true;
            }
        });

        
	}
	
	private void updateDate(){
		Calendar calendar = Calendar.getInstance();
	    // Formats the full weekday name, full month name and two-digit day in the default locale.
	    SimpleDateFormat sdf = new SimpleDateFormat("EEEE, MMMM dd");
	    String simpleDate =  sdf.format(calendar.getTime());
	    dateView.setText(simpleDate);
	}
	
	/**
	 * Check if phone is in silent or vibrate mode.
	 * @return true if audio is in silent mode, else return false
	 */
	private boolean isSilentMode(){
		// Vibrate mode counts as silent as well as silent mode.
		if(audioManager.getRingerMode()==AudioManager.RINGER_MODE_SILENT ||
		   audioManager.getRingerMode()==AudioManager.RINGER_MODE_VIBRATE){
			return true;
		}
		else{
			return false;
		}
	}
	
	@Override
	public void onPause() {
	    super.onPause();   
	} 
	
	@Override
	protected void onResume()
	{
		super.onResume();
		Log.d("LockScreenActivity","Activity OnResume Called");
		// Reapplied on every resume; preferences are reloaded too, so changed settings take effect
		// on return.
		disableKeyguard();
		prefs = PreferenceManager.getDefaultSharedPreferences(this);
		loadPreferences();
	}
	
	@Override
	public void onDestroy(){
		// Each player is released only if MediaPlayer.create returned one.
		if(scanPlayer!=null)	scanPlayer.release();
		if(denyPlayer!=null)	denyPlayer.release();
		Log.d("LockScreenActivity","Activity OnDestroy Called");
		super.onDestroy();
	}
	
	private void disableKeyguard()
	{
		// dismiss the keyguard and show this activity over the lock screen
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD,
				WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED,
				WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED);
		//to unlock device 
		keyguardManager = (KeyguardManager)getSystemService(Context.KEYGUARD_SERVICE);
		// Each call creates a new KeyguardLock and overwrites the static reference with it.
		keyguardLock = keyguardManager.newKeyguardLock("keyguard");
		keyguardLock.disableKeyguard();
	}

	/**
	 * Handle hardware button clicks here 
	 */
	@Override
    public boolean onKeyDown(int keyCode, KeyEvent event)
    {
        // The home key is only logged here.
        if(keyCode == KeyEvent.KEYCODE_HOME)
            {
            	Log.i("Home Button", "Clicked");
            }
        //Detect and handle Volume down button clicks
        if (keyCode == KeyEvent.KEYCODE_VOLUME_DOWN){
            volumeDownPresses++;                        
            Log.i("Volume Down", "Volume "+String.valueOf(volumeDownPresses));
            // Only the exact third press finishes; the count starts at 0 for each instance.
            if(volumeDownPresses == 3){
                finish();
            }
        }
            // Returning false for every key lets the system handle it as well, so volume down
            // still changes the volume.
            return false;
    }
	
}
