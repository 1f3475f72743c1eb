/*
 * Plays a fixed live-stream address on a SurfaceView, with tap-toggled on-screen controls and
 * vertical-drag volume control. Creating the surface calls initPlayer, which configures the
 * MediaPlayer and prepares it asynchronously; onPrepared starts playback, while the error listener
 * and the catch blocks go through displayError to a modal dialog. The player field is shared
 * state: the play button, the drag handlers and onPause all check it for null, and shutdown
 * releases and nulls it on every pause. Full-screen state is kept both in DataCenter and in the
 * local orientation latch, and the size button and getRotation update both.
 */
package com.seldetra.qezyplay.ptv;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.pm.ActivityInfo;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.os.PowerManager;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;
import android.view.GestureDetector;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.seldetra.qezyplay.ptv.constants.Constants;
import com.seldetra.qezyplay.ptv.utils.ScreenReceiver;
import com.seldetra.qezyplay.ptv.utils.ServiceManager;

public class MiniAndroidPlayer extends Activity implements SurfaceHolder.Callback,
		Constants, GestureDetector.OnGestureListener {

	private final String LOGTAG = "MiniAndroidPlayer";
	private MediaPlayer mMediaPlayer;
	private SurfaceView mSurface;
	private SurfaceHolder mHolder;
	/**
	 * Set by the play button and by onPause, and read by showView to choose the play or pause icon
	 * when the controls reappear.
	 */
	private boolean isPaused = false;
	private GestureDetector gd;
	private View controls;
	private Dialog dialog;
	public AlertDialog alert;
	private TextView tvVolume;
	private ImageView speaker;
	private Dialog alertDialog;
	/**
	 * Single taps so far; the parity decides the toggle. The first tap makes it 1 (odd) and hides
	 * the controls, and the second makes it 2 and shows them.
	 */
	private int count = 0;
	/**
	 * Set to true only when setFullScreen enters full screen. Nothing in this class sets it back,
	 * and while it is true the windowed branch keeps the current surface size instead of
	 * recomputing it.
	 */
	boolean orientation = false;
	/**
	 * Display size captured by the windowed branch of setFullScreen, also written to the log
	 * there.
	 */
	int width = 0;
	int height = 0;
	DisplayMetrics metrics = new DisplayMetrics();

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Any failure while wiring up the layout lands in the catch, which shows the error dialog
		// with code 401, so pressing OK finishes the activity.
		try {
			requestWindowFeature(Window.FEATURE_NO_TITLE);
			getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
			setContentView(R.layout.video);
			mSurface = (SurfaceView) findViewById(R.id.surface);
			mHolder = mSurface.getHolder();
			// Registering this callback is what starts playback: surfaceCreated calls initPlayer,
			// so the player is only built once a surface exists for setDisplay.
			mHolder.addCallback(this);

			mHolder.setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);
			controls = findViewById(R.id.mainControls);
			controls.setVisibility(View.GONE);
			gd = new GestureDetector(this, this);
			// Every touch on the screen layout goes to the gesture detector, which calls back into
			// onSingleTapUp, onScroll and the other listener methods; returning true keeps the
			// rest of the gesture coming here. Lifting the finger hides the volume readout that a
			// drag shows.
			findViewById(R.id.relscreen).setOnTouchListener(new View.OnTouchListener() {

				@Override
				public boolean onTouch(View v, MotionEvent event) {
					gd.onTouchEvent(event);
					if (event.getAction() == MotionEvent.ACTION_UP) {
						tvVolume.setVisibility(View.GONE);
						speaker.setVisibility(View.GONE);
					}
					return true;
				}
			});
			// The touch listener reads these fields only when a touch arrives, which happens after
			// onCreate has assigned them.
			tvVolume = (TextView) findViewById(R.id.tvVolume);
			speaker = (ImageView) findViewById(R.id.imSpeaker);
			speaker.setVisibility(View.GONE);
			tvVolume.setVisibility(View.GONE);
			// Starts in the windowed layout; because orientation is still false, the surface takes
			// the display size with width and height swapped.
			setFullScreen(false, false);
		} catch (Exception e) {
			showDialog("Please try again later!", 401);
		}
	}



	@Override
	public void surfaceChanged(SurfaceHolder holder, int format, int width,
			int height) {
	}

	@Override
	public boolean onDown(MotionEvent e) {

		return false;
	}

	/**
	 * Each branch returns true, so any fling is reported as handled whatever its direction or
	 * length.
	 */
	@Override
	public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX,
			float velocityY) {
		if (e1.getY() - e2.getY() > 10) {
			return true;
		} else if (e2.getY() - e1.getY() > 10) {
			return true;
		} else if (e1.getX() - e2.getX() > 10) {
			return true;
		} else if (e2.getX() - e1.getX() > 10) {
			return true;
		}
		return true;
	}

	@Override
	public void onLongPress(MotionEvent e) {

	}

	/**
	 * e1 is the down event and e2 the current one, so the test uses total travel since touch-down,
	 * not the per-step distances. A drag up by more than 100 pixels raises the music stream one
	 * step, and a drag down lowers it. For example, down at y=500 and now at y=380 gives 120 >
	 * 100, so the volume rises. Each further scroll event past the threshold repeats the step, so
	 * a long drag keeps changing the volume.
	 */
	@Override
	public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX,
			float distanceY) {
		if (e1.getY() - e2.getY() > 100) {
			// Posted with runOnUiThread so the readout views are changed from the UI thread.
			runOnUiThread(new Runnable() {

				@Override
				public void run() {
					try {
						Thread.sleep(80);
						tvVolume.setVisibility(View.VISIBLE);
						speaker.setVisibility(View.VISIBLE);
						// The level changes only while a player exists; without one, the icon and
						// readout appear but the text is not updated.
						if (mMediaPlayer != null) {
							AudioManager audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
							// Flag 0 adjusts without the system volume panel, so the new level
							// shows only in this activity's own readout.
							audioManager.adjustStreamVolume(
									AudioManager.STREAM_MUSIC,
									AudioManager.ADJUST_RAISE, 0);
							tvVolume.setVisibility(View.VISIBLE);
							speaker.setVisibility(View.VISIBLE);
							tvVolume.setText(""
									+ audioManager
											.getStreamVolume(AudioManager.STREAM_MUSIC));
						}
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
				}
			});
			return true;
		} else if (e2.getY() - e1.getY() > 100) {
			// Mirror of the upward case, using ADJUST_LOWER.
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					try {
						Thread.sleep(80);
						tvVolume.setVisibility(View.VISIBLE);
						speaker.setVisibility(View.VISIBLE);
						if (mMediaPlayer != null) {
							AudioManager audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
							audioManager.adjustStreamVolume(
									AudioManager.STREAM_MUSIC,
									AudioManager.ADJUST_LOWER, 0);
							tvVolume.setVisibility(View.VISIBLE);
							speaker.setVisibility(View.VISIBLE);
							tvVolume.setText(""
									+ audioManager
											.getStreamVolume(AudioManager.STREAM_MUSIC));
						}
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
				}
			});
			return true;
		}
		// Moves of 100 pixels or less either way leave the volume unchanged and report the scroll
		// as unhandled.
		return false;
	}

	@Override
	public void onShowPress(MotionEvent e) {
		// A held press shows only the speaker icon; the touch listener hides it again on
		// ACTION_UP.
		speaker.setVisibility(View.VISIBLE);
	}

	@Override
	public boolean onSingleTapUp(MotionEvent e) {
		++count;
		if (count % 2 == 0) {
			showControls();
		} else {
			hideControls();
		}
		return false;
	}

	/**
	 * Configures the player, attaches it to the surface holder, sets the data source and
	 * listeners, then calls prepareAsync; playback only begins when onPrepared fires. An exception
	 * anywhere in the setup is caught below and reported as either a no-network error or a
	 * preparing error.
	 */
	private void initPlayer() {
		// A player left from an earlier call is reused instead of being replaced.
		if (mMediaPlayer == null) {
			mMediaPlayer = new MediaPlayer();
			mMediaPlayer.reset();
		}
		try {
			// A partial wake lock keeps the CPU running during playback, and
			// setScreenOnWhilePlaying below also keeps the display on.
			mMediaPlayer
					.setWakeMode(getApplicationContext(), PowerManager.PARTIAL_WAKE_LOCK);			
			// reset returns a playing player to the idle state, the state in which setDataSource
			// is accepted.
			if (mMediaPlayer.isPlaying()) {
				mMediaPlayer.reset();
			}
			mMediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
			mMediaPlayer.setDisplay(mHolder);
			String videoURL="http://live.cdn.example/cdn-live/_definst_/channel/live/feed5.smil/playlist.m3u8";
			// Only spaces are percent-encoded before parsing; all other characters pass through
			// unchanged.
			videoURL = videoURL.replaceAll(" ", "%20");
			Uri uri = Uri.parse(videoURL);
			mMediaPlayer.setDataSource(MiniAndroidPlayer.this, uri);
			mMediaPlayer.setScreenOnWhilePlaying(true);

			mMediaPlayer
					.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {

						public void onCompletion(MediaPlayer mp) {
							
						}
					});

			mMediaPlayer
					.setOnSeekCompleteListener(new MediaPlayer.OnSeekCompleteListener() {

						public void onSeekComplete(MediaPlayer mp) {
							Log.v(LOGTAG,
									"Problem: seeking completed "
											+ mp.isPlaying());
						}
					});

			// Only logs rendering and buffering milestones and does not affect playback; it
			// returns true for every info code.
			mMediaPlayer.setOnInfoListener(new MediaPlayer.OnInfoListener() {

				@Override
				public boolean onInfo(MediaPlayer mp, int what, int extra) {
					Log.d("MediaPlayer", "setOnInfoListener");
					if (MediaPlayer.MEDIA_INFO_VIDEO_RENDERING_START == what) {
						Log.v(LOGTAG, "Video started");
					}

					if (MediaPlayer.MEDIA_INFO_BUFFERING_START == what) {
						Log.v(LOGTAG, "Video buffering");
					}
					if (MediaPlayer.MEDIA_INFO_BUFFERING_END == what) {
						Log.v(LOGTAG, "Video stuck");
					} else if (what == MediaPlayer.MEDIA_INFO_NOT_SEEKABLE) {
						Log.v(LOGTAG, "Stream no available");
					}
					return true;
				}
			});
			// Called when prepareAsync completes. It starts playback and cancels the last error
			// dialog, if one is still open from an earlier attempt.
			mMediaPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
				@Override
				public void onPrepared(MediaPlayer mp) {
					Log.d("MediaPlayer", "PLAYERBACK STARTED");
					mp.start();
					dismissAlertDialog();
				}

			});
			// Returning true marks the error as handled, so MediaPlayer does not go on to call the
			// completion listener.
			mMediaPlayer
					.setOnErrorListener(new MediaPlayer.OnErrorListener() {
						public boolean onError(MediaPlayer mp, int what,
								int extra) {
							Log.v(LOGTAG, "MediaPlayer error:" + what + ":"
									+ extra);
							// -38 is reported for calls made in an invalid player state
							if (what != -38) {
								// Chooses the message by network state: no connection gives
								// NO_INTERNET_MESSAGE, and otherwise ERROR_MESSAGE. Both go
								// through displayError with code 401, so pressing OK closes the
								// activity.
								final ServiceManager sm = new ServiceManager(
										getApplicationContext());
								if (sm.checkNetworkOn() == false) {
									displayError(NO_INTERNET_MESSAGE);
								} else {
									displayError(ERROR_MESSAGE);
								}

							}
							return true;
						}
					});
			// Returns at once; onPrepared or onError follows in a later callback.
			mMediaPlayer.prepareAsync();
		} catch (Exception ex) {
			Log.e(LOGTAG, "Error preparing MediaPlayer", ex);
			final ServiceManager sm = new ServiceManager(getApplicationContext());
			if (sm.checkNetworkOn() == false) {
				displayError(NO_INTERNET_MESSAGE);
			}else{
				displayError("Error preparing MediaPlayer: " + ex.getMessage());
			}
		}
	}

	/**
	 * Moves to the UI thread, cancels the last error dialog and opens a new one with code 401, so
	 * confirming it finishes the activity. Player callbacks and catch blocks report errors only
	 * through here.
	 */
	private void displayError(final String msg) {
		runOnUiThread(new Runnable() {
			public void run() {
				dismissAlertDialog();
				showDialog(msg, 401);
			}
		});
	}


	/**
	 * Builds a new titleless dialog on every call and stores it in alertDialog, replacing any
	 * earlier reference. The from code decides what OK does: 400 only closes the dialog, while any
	 * other value also finishes the activity, and every caller shown passes 401. Back is swallowed
	 * and outside touches do not cancel it, so OK is the only way out. A failure while building is
	 * printed and swallowed.
	 */
	private void showDialog(final String mErrormsg, final int from) {
		try {
			alertDialog = new Dialog(MiniAndroidPlayer.this,
					R.style.PauseDialog);
			alertDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
			alertDialog.setCanceledOnTouchOutside(false);
			alertDialog.setContentView(R.layout.alert_dialog);
			alertDialog.getWindow().setLayout(ViewGroup.LayoutParams.WRAP_CONTENT,
					ViewGroup.LayoutParams.WRAP_CONTENT);
			TextView mMessage = (TextView) alertDialog
					.findViewById(R.id.Alert_Dialog_Message);
			mMessage.setText(mErrormsg);
			Button mOk = (Button) alertDialog.findViewById(R.id.Alert_Dialog_Btn_Ok);
			mOk.setText(DIALOG_BUTTON);
			mOk.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					if (from == 400)
						alertDialog.cancel();
					else {
						alertDialog.cancel();
						finish();
					}
				}
			});
			alertDialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
				@Override
				public boolean onKey(DialogInterface arg0, int keyCode,
						KeyEvent event) {
					switch (keyCode) {
					case KeyEvent.KEYCODE_BACK:
						return true;
					}
					return false;
				}
			});
			alertDialog.show();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Acts only on the dialog last stored by showDialog; a null field means none has been built
	 * yet.
	 */
	private void dismissAlertDialog() {
		if (alertDialog != null)
			alertDialog.cancel();
	}

	@Override
	public void onPause() {
		Log.v(LOGTAG, "onPause");
		super.onPause();
		PowerManager pm = (PowerManager)this.getSystemService(Context.POWER_SERVICE);
		// If the screen is still on, the activity finishes itself. finish() only schedules the
		// end, so the rest of this method still runs.
		if (pm.isScreenOn()) {
			this.finish();
		}
		// Reads a static flag on ScreenReceiver. When it is set, the player is paused, isPaused is
		// recorded, and the controls are shown with the play icon.
		if (ScreenReceiver.wasScreenOn) {
			try {
				if (mMediaPlayer != null) {
					if (mMediaPlayer.isPlaying()) {
						mMediaPlayer.pause();
					}
					isPaused = true;
					showView(true);
					// Replaces the empty completion listener from initPlayer with one that stops
					// and releases the player.
					mMediaPlayer
							.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
								public void onCompletion(MediaPlayer mp) {
									mp.stop();
									mp.release();
								}
							});
				}
			} catch (IllegalStateException e) {
				e.printStackTrace();
			}
		}
		// Runs last on every path, so after any pause the player has been released and the field
		// is null.
		shutdown();
	}

	@Override
	public void onResume() {
		super.onResume();
		Log.v(LOGTAG, "onResume");
	}

	@Override
	public void onStart() {
		super.onStart();
	}

	/**
	 * Nulling the field after release is what the null checks in the button, drag and onPause code
	 * depend on.
	 */
	private void shutdown() {
		if (mMediaPlayer != null) {
			mMediaPlayer.release();
			mMediaPlayer = null;
		}
	}

	public void surfaceCreated(SurfaceHolder holder) {
		// initPlayer needs the holder's surface for setDisplay, so playback setup waits for this
		// callback.
		initPlayer();
	}

	public void surfaceDestroyed(SurfaceHolder holder) {

	}

	/**
	 * Builds and shows a loading dialog held in the dialog field, which dismissClientLogo later
	 * closes.
	 */
	private void showProgress() {
		dialog = new Dialog(MiniAndroidPlayer.this);
		final View promptsView = LayoutInflater.from(
				MiniAndroidPlayer.this)
				.inflate(R.layout.custom_progress, null);
		((TextView) promptsView.findViewById(R.id.tvLoading))
				.setText("Loading...");
		dialog.setContentView(promptsView);
		Log.v(LOGTAG, "alert.show()");
		dialog.show();
	}

	private void dismissClientLogo() {
		Log.v("Main ", "Loading ..560");
		// Closes the loading dialog only if it exists and is currently showing.
		if (dialog != null && dialog.isShowing()) {
			Log.v("Main ", "Loading ..dismiss");
			dialog.dismiss();
			dialog.cancel();
		}
	}
	
    public void showControls() {
        showView(true);
    }

    public void hideControls() {
        showView(false);
    }

    /**
     * Each call that shows the controls rebinds the play, back and size button listeners,
     * replacing the previous ones. Hiding only sets the container to GONE. Any exception is
     * printed and swallowed.
     */
    private void showView(final boolean isShow) {
        try {
            if (isShow) {
                controls.setVisibility(View.VISIBLE);
                final Button btnPlay = (Button) controls
                        .findViewById(R.id.btnPlay);
                // The icon names the action a press will take: play while paused, pause while
                // running.
                if (isPaused) {
					btnPlay.setBackgroundResource(R.drawable.button_play);
				} else {
					btnPlay.setBackgroundResource(R.drawable.button_pause);
				}
                btnPlay.setOnClickListener(new View.OnClickListener() {
                    public void onClick(View v) {

                        // Toggles on the player's actual state rather than on isPaused, then
                        // updates isPaused and the icon to match. With no player, the press does
                        // nothing.
                        if (mMediaPlayer != null) {
                            if (mMediaPlayer.isPlaying()) {
                                mMediaPlayer.pause();
                                isPaused = true;
                                btnPlay.setBackgroundResource(R.drawable.button_play);
                            } else {
                                mMediaPlayer.start();
                                isPaused = false;
                                btnPlay.setBackgroundResource(R.drawable.button_pause);
                            }
                        }
                    }
                });

                final Button btnBack = (Button) controls
                        .findViewById(R.id.btnBack);
                btnBack.setOnClickListener(new View.OnClickListener() {

                    public void onClick(View v) {
                        onBackPressed();
                    }
                });

                final Button btnMinMax = (Button) controls
                        .findViewById(R.id.btnMaxMin);
                // Flips the DataCenter flag and the requested orientation. Entering goes through
                // setFullScreen(true, true). Leaving calls setFullScreen(true, false), which takes
                // the windowed branch because enable is false, and since orientation is already
                // latched true, that branch keeps the current surface size.
                btnMinMax.setOnClickListener(new View.OnClickListener() {

                    public void onClick(View v) {
                        DataCenter dataCenter = (DataCenter) getApplication();
                        if (!dataCenter.isFullScreen()) {
                            dataCenter.setFullScreen(true);
                            // setFullScreen then requests sensor landscape, and the later request
                            // is the one in force.
                            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
                            setFullScreen(true, true);
                            btnMinMax.setBackgroundResource(R.drawable.minimize);
                        } else {
                            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
                            dataCenter.setFullScreen(false);
                            setFullScreen(true, false);
                            btnMinMax.setBackgroundResource(R.drawable.maximize);
                        }
                    }
                });
            } else {
                controls.setVisibility(View.GONE);
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * With isRotate and enable both true, the window goes full screen in sensor landscape and
     * orientation is latched true. Otherwise the surface gets the windowed layout. Width and
     * height are swapped only while orientation is still false, so a 1920x1080 display gives a
     * 1080-wide, 1920-high surface.
     */
    private void setFullScreen(boolean isRotate, boolean enable) {

        // metrics is refreshed on each call, but the windowed size below is read from the Display
        // directly.
        getWindowManager().getDefaultDisplay().getMetrics(metrics);
        RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) mSurface
                .getLayoutParams();

        if (isRotate && enable) {
            controls.findViewById(R.id.btnMaxMin)
                    .setBackgroundResource(R.drawable.minimize);
            getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                    WindowManager.LayoutParams.FLAG_FULLSCREEN);
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
            orientation = true;
        } else {
            if (!orientation) {
                Display display = getWindowManager().getDefaultDisplay();
                width = display.getWidth();
                height = display.getHeight();
                params.width = height;
                params.height = width;
            }

            controls.findViewById(R.id.btnMaxMin)
                    .setBackgroundResource(R.drawable.maximize);
            // The left margin is reset to 0 and the params are reapplied on every windowed call,
            // even when the size is kept.
            params.leftMargin = 0;
            mSurface.setLayoutParams(params);
            Log.v("Full screen",
                    "-----------small screen------------params.width2: "
                            + width + " --params.height2: " + height + " o-"
                            + orientation);
        }

    }

    /**
     * Reads the display rotation, applies the matching layout and DataCenter flag, and returns the
     * rotation it treats as current. 0 and 180 are handled as portrait and both return ROTATION_0;
     * 90 and any other value, such as 270, are handled as landscape and return ROTATION_90. For
     * example, a display at 180 reports 0.
     */
    public int getRotation() {
        DataCenter ds = (DataCenter) getApplication();
        WindowManager windowManager = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        int rotation = windowManager.getDefaultDisplay().getOrientation();

        switch (rotation) {
            case Surface.ROTATION_0:
                setFullScreen(false, false);
                ds.setFullScreen(false);
                return Surface.ROTATION_0;

            case Surface.ROTATION_90:
                setFullScreen(true, true);
                ds.setFullScreen(true);
                return Surface.ROTATION_90;

            case Surface.ROTATION_180:
                setFullScreen(false, false);
                ds.setFullScreen(false);
                return Surface.ROTATION_0;

            default:
                ds.setFullScreen(true);
                setFullScreen(true, true);
                return Surface.ROTATION_90;
        }
    }
}
