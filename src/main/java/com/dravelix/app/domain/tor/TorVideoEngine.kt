/*
 * Sets constants for the Tor video engine: a 360x640 frame from 640x360 capture rotated 270
 * degrees, probe and backlog timings, and seven-level fps and bitrate ladders.
 */
package com.dravelix.app.domain.tor

const val WIDTH = 360
const val HEIGHT = 640
const val ROTATION_DEGREES = 270
private const val CAPTURE_WIDTH = 640
private const val CAPTURE_HEIGHT = 360
/**
 * 360 x 640 x 3/2 = 345600 bytes for one YUV 4:2:0 frame.
 */
private const val YUV_420_FRAME_SIZE = WIDTH * HEIGHT * 3 / 2
private const val TAG = "TorVideoEngine"
private const val PROBE_INTERVAL_MS = 5_000L
private const val DROP_THRESHOLD_MS = 3_000L
private const val STEP_DOWN_BACKLOG_MS = 1_000L
private const val STEP_UP_BACKLOG_MS = 500L
private const val STEP_UP_STREAK_REQUIRED = 3
private const val PAUSE_STREAK_REQUIRED = 3

/** Discrete frame-rate and bitrate quality ladders, highest level first. */
private val FPS_LADDER = intArrayOf(15, 12, 10, 7, 5, 3, 1)
private val BITRATE_LADDER = intArrayOf(125_000, 100_000, 85_000, 65_000, 50_000, 40_000, 30_000)
