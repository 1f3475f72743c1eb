/*
 * Shared constants: a timeout, dialog texts, user-facing error messages and a stream address, kept
 * in one interface so every class reads the same values.
 */
package com.seldetra.qezyplay.ptv.constants;

public interface Constants {

	public static final int TIME_OUT = 5000;

	public static final String DIALOG_BUTTON = "OK";

	public static final String ALERT_MESSAGE = "Alert Message";

	/**
	 * Messages for failed playback, no connection and an unavailable stream.
	 */
	public static final String ERROR_MESSAGE = "Due to slow network, cannot play ,Please try again later";
	public static final String NO_INTERNET_MESSAGE = "Please check your internet and try again";
	public static final String NO_STREAM_MESSAGE = "Stream not available, Please try again later";
	
	/**
	 * The .m3u8 ending marks an HLS playlist.
	 */
	public static final String streamUrl = "http://live-stream.example/cdn-live/_definst_/channel/live/feed5.smil/playlist.m3u8";
}
