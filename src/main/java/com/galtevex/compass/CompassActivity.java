/*
 * Shows a compass whose pointer eases toward the orientation sensor's heading, with a readout of
 * compass letters and the heading built from digit images. The sensor listener only writes
 * targetAzimuth; rotateTask runs every 20 ms between onResume and onPause, moves displayedAzimuth
 * toward that value, rotates CompassView and rebuilds both readouts. targetAzimuth holds the
 * negated heading, so the readout and the tap check negate it back. Five taps on the cover image
 * within five seconds open LandingActivity, but only if the heading matches a stored degree when
 * that preference is enabled.
 */
package com.galtevex.compass;

import android.app.Activity;
import android.content.Intent;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AccelerateInterpolator;
import android.widget.ImageView;
import android.widget.LinearLayout;

import app.res.styleable.AppPrefs;

import com.galtevex.android.R;
import com.galtevex.android.ThisApplication;
import com.galtevex.android.activity.LandingActivity;

import java.util.Locale;

public class CompassActivity extends Activity {

	/**
	 * Angle the pointer is drawn at, in 0–360 degrees; it trails targetAzimuth.
	 */
	private float displayedAzimuth;
	/**
	 * Negated sensor heading in 0–360 degrees, e.g. a heading of 90 is stored as 270.
	 */
	private float targetAzimuth;
	private AccelerateInterpolator interpolator;
	
	SensorManager sensorManager;
	Sensor sensor;
	
	private View compassContainer;
	private CompassView compassPointer;
	private LinearLayout directionLayout;
	private LinearLayout angleLayout;
	/**
	 * While true, rotateTask neither updates nor reposts itself, which ends the 20 ms loop.
	 */
	private boolean paused;
	private ImageView coverImage;
 
	/**
	 * Selects the Chinese dial, the Chinese letter images and the Chinese letter order.
	 */
	private boolean chineseLocale;
	
	private final float scale = (float) 1.0f;
	
	private final Handler handler = new Handler();
	
	/**
     * Eases the pointer toward the sensor heading and refreshes the direction
     * and angle readouts, repeating every 20 ms while not paused.
     */
    private Runnable rotateTask = new Runnable() {
        public void run() {
            if (compassPointer != null && !paused) {
                if (displayedAzimuth != targetAzimuth) {
                    // Take the shorter way round the dial

                    float diff = targetAzimuth - displayedAzimuth;
                    // Wraps the gap into -180..180. With displayed 350 and target 10, 10 - 350 =
                    // -340, plus 360 = 20, so the pointer turns 20 degrees forward through 0
                    // rather than 340 degrees back.
                    if ((diff) > 180) {
                        diff += -360;
                    } else if ((diff) < -180) {
                        diff += 360;
                    }

                    float smallDiff = diff;
                    if (Math.abs(smallDiff) > 1) {
                        smallDiff = (smallDiff > 0) ? 1 : -1;
                    }
                    
                    // interpolation for moving hand towards target
                    displayedAzimuth = normalizeDegrees(displayedAzimuth + diff * interpolator.getInterpolation(Math.abs(smallDiff) > 1 ? .4f : .3f));
                    // AccelerateInterpolator's default curve returns its input squared, so an
                    // input of 0.3 gives 0.09 and the pointer covers 9% of the remaining gap per
                    // tick; in the 350→10 case the step is 20 × 0.09 = 1.8, giving 351.8.
                    compassPointer.setRotationDegrees(displayedAzimuth);
                }
                
                // The readouts are rebuilt on every tick, even after the pointer has reached its
                // target.
                updateCompassViews();
                // The repost happens only inside the not-paused branch, so one tick that finds
                // paused set ends the loop until onResume posts it again.
                handler.postDelayed(this, 20);
            }
        }
    };
    
    /**
     * Counts taps on the cover image since the first tap of the current five-second window.
     */
    private int tapCount = 0;
    private Runnable resetTapsTask = new Runnable() {
		@Override
		public void run() {
			tapCount = 0;
		}
    };
    
    /**
     * The open check needs maxTaps + 2, that is five taps.
     */
    private final int maxTaps = 3;
    
    /**
     * Builds a wrap-content image of one digit; a value outside 0–9 gets no image, but
     * updateCompassViews passes only 0–9.
     */
    private ImageView createDigitView(final int value) {
    	ImageView digitView = new ImageView(this);
    	ViewGroup.LayoutParams params = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);
    	
    	switch(value) {
    		case 0:
    			digitView.setImageResource(R.drawable.number_0);
    			break;
    		case 1:
    			digitView.setImageResource(R.drawable.number_1);
    			break;
    		case 2:
    			digitView.setImageResource(R.drawable.number_2);
    			break;	
    		case 3:
    			digitView.setImageResource(R.drawable.number_3);
    			break;
    		case 4:
    			digitView.setImageResource(R.drawable.number_4);
    			break;
    		case 5:
    			digitView.setImageResource(R.drawable.number_5);
    			break;
    		case 6:
    			digitView.setImageResource(R.drawable.number_6);
    			break;
    		case 7:
    			digitView.setImageResource(R.drawable.number_7);
    			break;
    		case 8:
    			digitView.setImageResource(R.drawable.number_8);
    			break;
    		case 9:
    			digitView.setImageResource(R.drawable.number_9);
    			break;
    	}
    	
    	digitView.setLayoutParams(params);
    	
    	return digitView;
    }
	
	private void initViews() {
		 // set up the rotation
        displayedAzimuth = 0f;
        targetAzimuth = 0f;
        interpolator = new AccelerateInterpolator();
        
		// Keeps rotateTask idle until onResume clears the flag.
		paused = true;

		Locale current = Locale.getDefault();
		// Compares only the language code, so any Chinese region selects the Chinese images.
		chineseLocale = TextUtils.equals(current.getLanguage(), Locale.CHINESE.getLanguage());

		coverImage = findViewById(R.id.img_cover);
		compassContainer = findViewById(R.id.view_compass);
		compassPointer = findViewById(R.id.compass_pointer);
		directionLayout = findViewById(R.id.layout_direction);
		angleLayout = findViewById(R.id.layout_angle);
		
		compassPointer.setImageResource(chineseLocale ? R.drawable.compass_cn : R.drawable.compass);
	}
	
	private void setupListeners() {
		coverImage.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// The first tap of a run schedules the counter reset five seconds later, so all
				// five taps must fall inside that window.
				if(tapCount == 0) {
					handler.postDelayed(resetTapsTask, 5000);
				}
				
				tapCount++;
				// On the fifth tap the pending reset is cancelled and the count restarts, whether
				// or not the next screen opens.
				if(tapCount >= maxTaps + 2) {
					handler.removeCallbacks(resetTapsTask);
					tapCount = 0;

					// Recovers the shown heading and truncates it, e.g. 123.7 becomes 123, which
					// must equal the stored degree exactly.
					int compassDegress = (int)normalizeDegrees(targetAzimuth * -1.0f);
					if (AppPrefs.getInstance(ThisApplication.getInstance()).isCompassDegreeEnabled()) {
						int pin = AppPrefs.getInstance(ThisApplication.getInstance()).getCompassDegree();
						if (compassDegress == pin) {
							openLandingActivity();
						}
					} else {
						openLandingActivity();
					}
				}
			}
			
		});
		
		sensorManager = (SensorManager) getSystemService(SENSOR_SERVICE);
		// TYPE_ORIENTATION reports azimuth in degrees in values[0]; without such a sensor, sensor
		// stays null, no listener is registered and the pointer stays at 0.
		sensor = sensorManager.getDefaultSensor(Sensor.TYPE_ORIENTATION); 
    }
	
	/**
	 * Sets up the content views, the tap listener and the orientation sensor.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.main);
		
		initViews();
		setupListeners();
    }

	/**
	 * Stops the rotation updates and unregisters the sensor listener.
	 */
	@Override
	protected void onPause() {
		super.onPause();
		paused = true;
		if (sensor != null) {
			// Stop listening for sensor data if the activity is paused
			sensorManager.unregisterListener(sensorListener);
		}
	}
	
	/**
	 * Registers the sensor listener and restarts the rotation updates.
	 */
	@Override
	protected void onResume() {
		super.onResume();
		
		if (sensor != null) {
			// Re-register the listener if the activity is active again
			sensorManager.registerListener(sensorListener, sensor,
					SensorManager.SENSOR_DELAY_GAME);
		}
		// Cleared before the post so the first run of rotateTask passes its paused check.
		paused = false;
		// Have a steady rotation interval start
		handler.postDelayed(rotateTask, 20);
	}
	
	/**
	 * Listen for updates from the compass sensor and take the reported
	 * heading as the pointer's target.
	 */
	private SensorEventListener sensorListener = new SensorEventListener() {

		/**
		 * @param event
		 *            The event from the compass sensor.
		 */
		public void onSensorChanged(SensorEvent event) {
			// The negated azimuth is wrapped by normalizeDegrees, e.g. a reading of 90 becomes -90
			// and then 270.
			float azimuth = event.values[0] * -1;
			
			targetAzimuth = normalizeDegrees(azimuth);
		}

		/**
		 * @param sensor
		 *            The type of sensor.
		 * @param accuracy
		 *            The accuracy of the sensor.
		 */
		public void onAccuracyChanged(Sensor sensor, int accuracy) {
		}
	};
	
	private void openLandingActivity() {
        Intent i = new Intent(CompassActivity.this, LandingActivity.class);
        // CLEAR_TOP together with finish() removes this screen, so Back does not return to it.
        i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		startActivity(i);
        finish();
	}
	
	private float normalizeDegrees(float rawDegrees) {
		// Adding 720 keeps Java's remainder non-negative for any input above -720: -90 gives 630 %
		// 360 = 270, and 370 gives 1090 % 360 = 10.
		return (rawDegrees + 720) % 360;
	}

	private void updateCompassViews() {
		ViewGroup.LayoutParams params = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);
		
		// Both readouts are emptied and rebuilt from scratch on every call.
		directionLayout.removeAllViews();
		angleLayout.removeAllViews();
		
		ImageView eView = null;
		ImageView wView = null;
		ImageView sView = null;
		ImageView nView = null;
		
		// Undoes the negation stored in targetAzimuth, giving the heading clockwise from north in
		// 0–360.
		float heading = normalizeDegrees(targetAzimuth * -1.0f);
		// The east and west bands are each 135 degrees wide with their boundaries excluded, so at
		// exactly 22.5 only N is shown.
		if (heading > 22.5f && heading < 157.5f) {
			eView = new ImageView(this);
			eView.setImageResource(chineseLocale ? R.drawable.e_cn : R.drawable.e);
			eView.setLayoutParams(params);
		} else if (heading > 202.5 && heading < 337.5f) {
			wView = new ImageView(this);
			wView.setImageResource(chineseLocale ? R.drawable.w_cn : R.drawable.w);
			wView.setLayoutParams(params);
		}
		
		// The north and south bands overlap the east and west ones, so an intermediate heading
		// such as 45 shows two letters.
		if (heading < 67.5 || heading > 292.5f) {
			nView = new ImageView(this);
			nView.setImageResource(chineseLocale ? R.drawable.n_cn : R.drawable.n);
			nView.setLayoutParams(params);
		} else if (heading > 112.5 && heading < 247.5f) {
			sView = new ImageView(this);
			sView.setImageResource(chineseLocale ? R.drawable.s_cn : R.drawable.s);
			sView.setLayoutParams(params);
		}
		
		// The Chinese order puts east or west first and the other order puts north or south first,
		// so 45 reads E then N in Chinese and N then E otherwise.
		if (chineseLocale) {
			if (eView != null) {
				directionLayout.addView(eView);
			}
			if (wView != null) {
				directionLayout.addView(wView);
			}
			if (sView != null) {
				directionLayout.addView(sView);
			}
			if (nView != null) {
				directionLayout.addView(nView);
			}
		} else {
			if (sView != null) {
				directionLayout.addView(sView);
			}
			if (nView != null) {
				directionLayout.addView(nView);
			}
			if (eView != null) {
				directionLayout.addView(eView);
			}
			if (wView != null) {
				directionLayout.addView(wView);
			}
		}
		
		// Truncated to a whole number in 0–359 before it is split into digits.
		int degree = (int) heading;
		
		int hundreds = 0;
		if (degree >= 100) {
			hundreds = degree / 100;
			angleLayout.addView(createDigitView(hundreds));
			degree = degree % 100;
			// Reused as a flag so the tens digit is drawn even when it is zero: 205 draws 2, 0, 5,
			// while 7 draws only 7.
			hundreds = 1;
		}
		if (degree >= 10 || hundreds != 0) {
			angleLayout.addView(createDigitView(degree / 10));
			degree = degree % 10;
		}
		
		angleLayout.addView(createDigitView(degree));
		
		// The degree sign goes after the last digit.
		ImageView dView = new ImageView(this);
		dView.setImageResource(R.drawable.degree);
		dView.setLayoutParams(params);
		angleLayout.addView(dView);
	}
	

}
