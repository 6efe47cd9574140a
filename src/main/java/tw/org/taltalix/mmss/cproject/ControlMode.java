/*
 * Names the two control states: playing a video or listing channels.
 */
package tw.org.taltalix.mmss.cproject;

enum ControlMode {
    VIDEO_PLAYING, CHANNEL_LISTING,
}
