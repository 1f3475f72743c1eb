package com.seldetra.qezyplay.ptv;

import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.media.MediaPlayer;
import android.os.Looper;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.widget.TextView;

import java.io.FileOutputStream;
import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowSurfaceView;
import org.robolectric.shadows.util.DataSource;

/**
 * The start. On a device Android starts MiniAndroidPlayer; here Robolectric stands in for the
 * device, and this class does the device's part: it starts the activity, creates the video
 * surface, tells Robolectric's stand-in MediaPlayer about the stream (there is no network here),
 * lets it prepare, prints what the player shows and saves the screen as target/player.png.
 * Not named like a test, so the test run leaves it out: mvn test -Dtest=StartPlayer
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartPlayer {

	static final String STREAM = "http://live.cdn.example/cdn-live/_definst_/channel/live/feed5.smil/playlist.m3u8";

	/** The player that the activity built last. */
	static MediaPlayer player;

	/**
	 * Starts the activity with the stream known as info and creates its surface. Like a device,
	 * the player answers a call made in the wrong state with error -38 and the error state.
	 */
	static ActivityController<MiniAndroidPlayer> open(ShadowMediaPlayer.MediaInfo info) {
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(STREAM), info);
		ShadowMediaPlayer.setCreateListener((mp, shadow) -> {
			player = mp;
			shadow.setInvalidStateBehavior(ShadowMediaPlayer.InvalidStateBehavior.EMULATE);
		});
		ActivityController<MiniAndroidPlayer> controller = Robolectric.buildActivity(MiniAndroidPlayer.class).setup();
		createSurface(controller.get());
		return controller;
	}

	/** The device's part: the video surface comes into being. */
	static void createSurface(MiniAndroidPlayer activity) {
		SurfaceView surface = activity.findViewById(R.id.surface);
		ShadowSurfaceView.FakeSurfaceHolder holder = shadowOf(surface).getFakeSurfaceHolder();
		for (SurfaceHolder.Callback callback : holder.getCallbacks()) {
			callback.surfaceCreated(holder);
		}
	}

	static void idle(long millis) {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
	}

	@Test
	public void start() throws Exception {
		MiniAndroidPlayer activity = open(new ShadowMediaPlayer.MediaInfo(3600000, 500)).get();
		idle(1000);
		System.out.println("Stream: " + STREAM);
		System.out.println("Player: " + shadowOf(player).getState()
				+ (player.isPlaying() ? ", the stream plays" : ", the stream does not play"));
		Dialog dialog = ShadowDialog.getLatestDialog();
		if (dialog != null && dialog.isShowing()) {
			System.out.println("Dialog: "
					+ ((TextView) dialog.findViewById(R.id.Alert_Dialog_Message)).getText());
		}
		View screen = activity.getWindow().getDecorView();
		Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(),
				Bitmap.Config.ARGB_8888);
		screen.draw(new Canvas(bitmap));
		try (FileOutputStream out = new FileOutputStream("target/player.png")) {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		System.out.println("Screen: target/player.png");
	}
}
