/*
 * Holds one chosen segment: its source video path, display name, start and end times in
 * milliseconds and an audio flag, all settable. The adapter formats the times as minutes and
 * seconds, and the export service multiplies them by 1000 to seek in microseconds.
 */
package com.fenrevel.videoeditingkit.videotoaudioextractor;

public class VideoSegmentsDetails {
    String vidPath,segName;
    /**
     * Times are kept as long, and the adapter casts them to int before formatting.
     */
    long startTime,endTime;
    boolean audioContains;

    public VideoSegmentsDetails(String _segName, String _vidPath, long _startTime, long _endTime, boolean _audioContains) {
        this.segName= _segName;
        this.vidPath = _vidPath;
        this.startTime = _startTime;
        this.endTime = _endTime;
        this.audioContains = _audioContains;
    }
    public String getVideoPath() {
        return vidPath;
    }
    public void setVideoPath(String _vidPath) {
        this.vidPath = _vidPath;
    }
    public String getSegmentName() {
        return segName;
    }
    public void setSegmentName(String _segName) {
        this.segName = _segName;
    }
    public long getStartTime() {
        return startTime;
    }
    public void setStartTime(long _startTime) {
        this.startTime = _startTime;
    }
    public long getEndTime() {
        return endTime;
    }
    public void setEndTime(long _endTime) {
        this.endTime = _endTime;
    }
    public boolean getAudioFlag() {
        return audioContains;
    }
    public void setAudioFlag(boolean _audioContains) {
        this.audioContains = _audioContains;
    }
}
