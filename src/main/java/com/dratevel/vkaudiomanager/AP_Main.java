package com.dratevel.vkaudiomanager;

/**
 * The player of the "new" design. No layout of its own exists, so it is the same player as
 * OLD_AudioPlayer.
 */
public class AP_Main extends OLD_AudioPlayer {
}
