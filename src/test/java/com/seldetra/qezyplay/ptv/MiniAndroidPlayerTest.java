/*
 * Robolectric tests that drive MiniAndroidPlayer the way a device would, each checking one job of
 * the player. StartPlayer's helpers do the device's part: open registers a media info for STREAM,
 * builds the activity and creates its surface, idle advances the main looper, and player holds the
 * MediaPlayer the activity built last. Each test starts the activity, then taps, swipes, clicks,
 * broadcasts or pauses, and checks views, the dialog, the music volume and the player's state. The
 * activity field must be set before any view or touch helper runs, and static state must be reset
 * between tests.
 */
package com.seldetra.qezyplay.ptv;

import static com.seldetra.qezyplay.ptv.StartPlayer.STREAM;
import static com.seldetra.qezyplay.ptv.StartPlayer.createSurface;
import static com.seldetra.qezyplay.ptv.StartPlayer.idle;
import static com.seldetra.qezyplay.ptv.StartPlayer.open;
import static com.seldetra.qezyplay.ptv.StartPlayer.player;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.ConnectivityManager;
import android.os.PowerManager;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.TextView;

import com.seldetra.qezyplay.ptv.utils.ScreenReceiver;

import java.io.IOException;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowDisplay;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowMediaPlayer.MediaInfo;
import org.robolectric.shadows.ShadowSurfaceView;
import org.robolectric.shadows.util.DataSource;

@RunWith(RobolectricTestRunner.class)
public class MiniAndroidPlayerTest {

	/**
	 * Expected dialog text once networkOff has cleared the active network, whatever error came
	 * first.
	 */
	private static final String NO_NETWORK = "Please check your internet and try again";

	/**
	 * Set by play or by Robolectric.setupActivity; view, touch, icon and dataCenter all read it.
	 */
	private MiniAndroidPlayer activity;

	/** A surface whose holder can't be had, so the activity's setup throws. */
	@Implements(SurfaceView.class)
	public static class ShadowBrokenSurfaceView extends ShadowSurfaceView {
		@Implementation
		protected SurfaceHolder getHolder() {
			throw new IllegalStateException("no surface");
		}
	}

	/**
	 * The flag is static, so a screen-off test would otherwise leave it false for later tests and
	 * change what pausing does.
	 */
	@Before
	public void screenOn() {
		ScreenReceiver.wasScreenOn = true;
	}

	/** An hour of live stream that takes half a second to prepare. */
	private static MediaInfo stream() {
		// play idles 1000 ms, which covers the 500 ms preparation, so the stream is already
		// playing when play returns.
		return new MediaInfo(3600000, 500);
	}

	private static MediaInfo streamWithError(int what) {
		MediaInfo info = stream();
		// The error fires 200 ms into playback with extra 0; after play's idle, about 500 ms have
		// played, so it has already fired.
		info.scheduleErrorAtOffset(200, what, 0);
		return info;
	}

	private static void unreachableStream() {
		// setDataSource on STREAM then throws this exception, and its message, unreachable, is
		// what the dialog repeats after its prefix.
		ShadowMediaPlayer.addException(DataSource.toDataSource(STREAM), new IOException("unreachable"));
	}

	/** Starts the player on info and lets it play for half a second. */
	private ActivityController<MiniAndroidPlayer> play(MediaInfo info) {
		// open also creates the surface, and the activity needs it before it sets up the stream.
		ActivityController<MiniAndroidPlayer> controller = open(info);
		activity = controller.get();
		idle(1000);
		return controller;
	}

	private ActivityController<MiniAndroidPlayer> play() {
		return play(stream());
	}

	private void touch(int action, float y) {
		// Down time and event time are both now and x is fixed at 100, so only y tells one gesture
		// from another.
		long now = SystemClock.uptimeMillis();
		activity.findViewById(R.id.relscreen)
				.dispatchTouchEvent(MotionEvent.obtain(now, now, action, 100, y, 0));
	}

	private void tap() {
		// Down and up share the same y, so nothing moves and the activity sees a tap, not a swipe.
		touch(MotionEvent.ACTION_DOWN, 200);
		touch(MotionEvent.ACTION_UP, 200);
	}

	/** An odd tap and the even one after it: the control bar shows. */
	private void showBar() {
		tap();
		tap();
	}

	private View view(int id) {
		return activity.findViewById(id);
	}

	private int icon(int id) {
		// The drawable's shadow gives the resource id it was built from, so tests compare icons by
		// resource id.
		return shadowOf(view(id).getBackground()).getCreatedFromResId();
	}

	private void assertWindowed() {
		// The windowed surface is 470 by 320 and the button offers maximize; full screen must give
		// both of these back.
		ViewGroup.LayoutParams params = view(R.id.surface).getLayoutParams();
		assertEquals(470, params.width);
		assertEquals(320, params.height);
		assertEquals(R.drawable.maximize, icon(R.id.btnMaxMin));
	}

	private DataCenter dataCenter() {
		// The full-screen flag is read from the application object, not from the activity.
		return (DataCenter) activity.getApplication();
	}

	/** The message of the dialog on screen, or null when none is. */
	private static String dialogMessage() {
		Dialog dialog = ShadowDialog.getLatestDialog();
		// The latest dialog may already be dismissed, so a dialog that is not showing counts as
		// none.
		if (dialog == null || !dialog.isShowing()) {
			return null;
		}
		return ((TextView) dialog.findViewById(R.id.Alert_Dialog_Message)).getText().toString();
	}

	private static void networkOff() {
		ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication()
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		// getActiveNetworkInfo then returns null, which ServiceManager.checkNetworkOn reads as no
		// network.
		shadowOf(cm).setActiveNetworkInfo(null);
	}

	private static void broadcast(String action) {
		// idle(0) runs the queued delivery on the main looper, so receivers have seen the
		// broadcast when this returns.
		RuntimeEnvironment.getApplication().sendBroadcast(new Intent(action));
		idle(0);
	}

	private void assertDialogOkFinishes(String message) {
		assertEquals(message, dialogMessage());
		// Clicking OK must both close the dialog and finish the activity.
		ShadowDialog.getLatestDialog().findViewById(R.id.Alert_Dialog_Btn_Ok).performClick();
		assertNull(dialogMessage());
		assertTrue(activity.isFinishing());
	}

	// Job 1
	@Test
	public void startsWindowedWithoutTitleAndControlsHidden() {
		// Unlike open, this creates no surface, so only the layout is checked, before any
		// playback.
		activity = Robolectric.setupActivity(MiniAndroidPlayer.class);
		assertTrue(activity.getWindow().hasFeature(Window.FEATURE_NO_TITLE));
		assertNotEquals(0, activity.getWindow().getAttributes().flags
				& WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		assertWindowed();
		assertEquals(View.GONE, view(R.id.mainControls).getVisibility());
		assertEquals(View.GONE, view(R.id.tvVolume).getVisibility());
		assertEquals(View.GONE, view(R.id.imSpeaker).getVisibility());
		assertNull(dialogMessage());
	}

	@Test
	@Config(shadows = ShadowBrokenSurfaceView.class)
	public void failedSetupAsksToTryAgainAndOkEnds() {
		activity = Robolectric.setupActivity(MiniAndroidPlayer.class);
		assertDialogOkFinishes("Please try again later!");
	}

	// Job 2
	@Test
	public void playsStreamOncePreparedAndClosesOpenDialog() {
		MediaInfo notSeekable = stream();
		// Info 801 at 200 ms must not be treated as an error: no dialog and no "MediaPlayer error"
		// log.
		notSeekable.scheduleInfoAtOffset(200, MediaPlayer.MEDIA_INFO_NOT_SEEKABLE, 0);
		activity = open(notSeekable).get();
		// The data source is already set before any idling, during surface creation.
		assertEquals(DataSource.toDataSource(STREAM), shadowOf(player).getDataSource());
		idle(1000);
		assertTrue(player.isPlaying());
		assertNull(dialogMessage());
		assertTrue(ShadowLog.getLogsForTag("MiniAndroidPlayer").stream()
				.noneMatch(log -> log.msg.startsWith("MediaPlayer error")));

		unreachableStream();
		play();
		assertEquals("Error preparing MediaPlayer: unreachable", dialogMessage());
		// Resetting drops the registered exception together with the media info, so STREAM must be
		// registered again before retrying.
		ShadowMediaPlayer.resetStaticState();
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(STREAM), stream());
		// A second surface creation makes the activity try again; 600 ms covers the 500 ms
		// preparation, and the error dialog must be gone.
		createSurface(activity);
		idle(600);
		assertTrue(player.isPlaying());
		assertNull(dialogMessage());
	}

	// Job 3
	@Test
	public void oddTapsHideControlsAndEvenTapsShowThem() {
		play();
		View controls = view(R.id.mainControls);
		// Visibility follows the tap count, not the earlier state: the first tap leaves the bar
		// gone, the second shows it.
		tap();
		assertEquals(View.GONE, controls.getVisibility());
		tap();
		assertEquals(View.VISIBLE, controls.getVisibility());
		tap();
		assertEquals(View.GONE, controls.getVisibility());
		tap();
		assertEquals(View.VISIBLE, controls.getVisibility());
	}

	// Job 4
	@Test
	public void playButtonPausesAndResumes() {
		play();
		showBar();
		assertEquals(R.drawable.button_pause, icon(R.id.btnPlay));
		view(R.id.btnPlay).performClick();
		assertFalse(player.isPlaying());
		assertEquals(R.drawable.button_play, icon(R.id.btnPlay));
		// The bar is shown again to check that the play icon outlasts it while paused.
		showBar();
		assertEquals(R.drawable.button_play, icon(R.id.btnPlay));
		view(R.id.btnPlay).performClick();
		assertTrue(player.isPlaying());
		assertEquals(R.drawable.button_pause, icon(R.id.btnPlay));
	}

	// Job 5
	@Test
	public void backButtonFinishes() {
		play();
		showBar();
		view(R.id.btnBack).performClick();
		assertTrue(activity.isFinishing());
	}

	// Job 6
	@Test
	public void fullScreenButtonSwitchesLayoutAndApplicationFlag() {
		play();
		showBar();
		view(R.id.btnMaxMin).performClick();
		assertTrue(dataCenter().isFullScreen());
		// Full screen requests sensor landscape and sets FLAG_FULLSCREEN; leaving it requests
		// portrait.
		assertEquals(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE, activity.getRequestedOrientation());
		assertNotEquals(0, activity.getWindow().getAttributes().flags
				& WindowManager.LayoutParams.FLAG_FULLSCREEN);
		assertEquals(R.drawable.minimize, icon(R.id.btnMaxMin));

		view(R.id.btnMaxMin).performClick();
		assertFalse(dataCenter().isFullScreen());
		assertEquals(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT, activity.getRequestedOrientation());
		assertWindowed();
	}

	// Job 7
	@Test
	public void swipingUpRaisesAndDownLowersVolumeOneStepAMove() {
		play();
		AudioManager audio = (AudioManager) activity.getSystemService(Context.AUDIO_SERVICE);
		// Flags 0 show no system volume UI; volume starts at 5.
		audio.setStreamVolume(AudioManager.STREAM_MUSIC, 5, 0);
		touch(MotionEvent.ACTION_DOWN, 300);
		idle(200);
		assertEquals(View.VISIBLE, view(R.id.imSpeaker).getVisibility());
		// 50 px up from the down point at 300 leaves the volume at 5.
		touch(MotionEvent.ACTION_MOVE, 250);
		assertEquals(5, audio.getStreamVolume(AudioManager.STREAM_MUSIC));
		// Moves 150 and 160 px up each add one step, 5 to 6 to 7, although the second moves only
		// 10 px further.
		touch(MotionEvent.ACTION_MOVE, 150);
		touch(MotionEvent.ACTION_MOVE, 140);
		assertEquals(7, audio.getStreamVolume(AudioManager.STREAM_MUSIC));
		assertEquals("7", ((TextView) view(R.id.tvVolume)).getText().toString());
		assertEquals(View.VISIBLE, view(R.id.tvVolume).getVisibility());
		touch(MotionEvent.ACTION_UP, 140);
		// Lifting the finger hides both the number and the speaker icon.
		assertEquals(View.GONE, view(R.id.tvVolume).getVisibility());
		assertEquals(View.GONE, view(R.id.imSpeaker).getVisibility());

		// 150 px down lowers the volume one step, 7 to 6, and the shown number follows.
		touch(MotionEvent.ACTION_DOWN, 100);
		touch(MotionEvent.ACTION_MOVE, 250);
		assertEquals(6, audio.getStreamVolume(AudioManager.STREAM_MUSIC));
		assertEquals("6", ((TextView) view(R.id.tvVolume)).getText().toString());
	}

	@Test
	public void swipeWithoutPlayerLeavesVolume() {
		// No surface is created, so no stream starts; a 150 px swipe must leave the volume at 5.
		activity = Robolectric.setupActivity(MiniAndroidPlayer.class);
		AudioManager audio = (AudioManager) activity.getSystemService(Context.AUDIO_SERVICE);
		audio.setStreamVolume(AudioManager.STREAM_MUSIC, 5, 0);
		touch(MotionEvent.ACTION_DOWN, 300);
		touch(MotionEvent.ACTION_MOVE, 150);
		assertEquals(5, audio.getStreamVolume(AudioManager.STREAM_MUSIC));
	}

	// Job 8
	@Test
	public void playerErrorMessageFollowsNetwork() {
		// What 1 is MediaPlayer.MEDIA_ERROR_UNKNOWN: with a network the slow-network text shows,
		// without one the no-network text does.
		play(streamWithError(1));
		assertEquals("Due to slow network, cannot play ,Please try again later", dialogMessage());
		networkOff();
		play(streamWithError(1));
		assertEquals(NO_NETWORK, dialogMessage());
	}

	@Test
	public void invalidStateErrorShowsNoDialog() {
		// -38 is the invalid-state error the emulated player reports; it must raise no dialog.
		play(streamWithError(-38));
		assertNull(dialogMessage());
	}

	@Test
	public void setupExceptionShowsItsMessageOrNoNetwork() {
		unreachableStream();
		play();
		assertEquals("Error preparing MediaPlayer: unreachable", dialogMessage());
		networkOff();
		play();
		assertEquals(NO_NETWORK, dialogMessage());
	}

	@Test
	public void errorDialogIsOneAtATimeSwallowsBackAndOkEnds() {
		unreachableStream();
		play();
		// A second failed attempt raises a second dialog, but only one may be showing.
		createSurface(activity);
		idle(0);
		assertEquals(2, ShadowDialog.getShownDialogs().size());
		assertEquals(1, ShadowDialog.getShownDialogs().stream().filter(Dialog::isShowing).count());
		Dialog dialog = ShadowDialog.getLatestDialog();
		assertFalse(shadowOf(dialog).isCancelableOnTouchOutside());
		// Back, both down and up, is swallowed: the dialog stays open until OK is clicked.
		dialog.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		dialog.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
		assertTrue(dialog.isShowing());
		assertDialogOkFinishes("Error preparing MediaPlayer: unreachable");
	}

	// Job 9
	@Test
	public void leavingWithScreenOnFinishesPausesAndReleases() {
		// With the screen on, pausing finishes the activity, shows the bar with the play icon and
		// releases the player to END.
		play().pause();
		assertTrue(activity.isFinishing());
		assertEquals(View.VISIBLE, view(R.id.mainControls).getVisibility());
		assertEquals(R.drawable.button_play, icon(R.id.btnPlay));
		assertEquals(ShadowMediaPlayer.State.END, shadowOf(player).getState());
	}

	@Test
	public void leavingWithScreenOffKeepsActivityAndControlsButReleases() {
		PowerManager power = (PowerManager) RuntimeEnvironment.getApplication()
				.getSystemService(Context.POWER_SERVICE);
		// Both the power manager and the receiver flag report the screen off, so neither check can
		// see it as on.
		shadowOf(power).setIsScreenOn(false);
		broadcast(Intent.ACTION_SCREEN_OFF);
		ActivityController<MiniAndroidPlayer> controller = play().pause();
		assertFalse(activity.isFinishing());
		assertEquals(View.GONE, view(R.id.mainControls).getVisibility());
		assertEquals(ShadowMediaPlayer.State.END, shadowOf(player).getState());

		// Resuming and creating a new surface builds a new player, which plays with no dialog.
		controller.resume();
		createSurface(activity);
		idle(1000);
		assertNull(dialogMessage());
		assertTrue(player.isPlaying());
	}

	@Test
	public void screenReceiverFollowsScreenBroadcasts() {
		// No activity is started here; the flag changes with the broadcasts alone.
		broadcast(Intent.ACTION_SCREEN_OFF);
		assertFalse(ScreenReceiver.wasScreenOn);
		broadcast(Intent.ACTION_SCREEN_ON);
		assertTrue(ScreenReceiver.wasScreenOn);
	}

	// Job 10
	@Test
	public void getRotationCollapsesIntoWindowedOrFullScreen() {
		play();
		// Each row pairs a display rotation with the expected getRotation result: 270 collapses to
		// 90 and 180 to 0, and only 90 means full screen with the minimize icon.
		int[][] cases = {
				{ Surface.ROTATION_90, Surface.ROTATION_90 }, { Surface.ROTATION_0, Surface.ROTATION_0 },
				{ Surface.ROTATION_270, Surface.ROTATION_90 }, { Surface.ROTATION_180, Surface.ROTATION_0 } };
		for (int[] c : cases) {
			shadowOf(ShadowDisplay.getDefaultDisplay()).setRotation(c[0]);
			assertEquals(c[1], activity.getRotation());
			assertEquals(c[1] == Surface.ROTATION_90, dataCenter().isFullScreen());
			assertEquals(c[1] == Surface.ROTATION_90 ? R.drawable.minimize : R.drawable.maximize,
					icon(R.id.btnMaxMin));
		}
	}
}
