/*
 * Records the playback position of one audio item, keyed by read_key and audio_key. progress,
 * current_sec and total_sec are all Strings, not numbers, so any arithmetic on them needs parsing
 * and must handle null or non-numeric text. Only update_time is numeric: a long that is 0 when
 * unset.
 */
package cn.calsavia.android.bean;

public class AudioReadItemBean {
    private String read_key;
    private String audio_key;
    private String progress;
    private String current_sec;
    private String total_sec;
    private long update_time;

    public String getRead_key() {
        return read_key;
    }

    public void setRead_key(String read_key) {
        this.read_key = read_key;
    }

    public String getAudio_key() {
        return audio_key;
    }

    public void setAudio_key(String audio_key) {
        this.audio_key = audio_key;
    }

    public String getProgress() {
        return progress;
    }

    public void setProgress(String progress) {
        this.progress = progress;
    }

    public String getCurrent_sec() {
        return current_sec;
    }

    public void setCurrent_sec(String current_sec) {
        this.current_sec = current_sec;
    }

    public String getTotal_sec() {
        return total_sec;
    }

    public void setTotal_sec(String total_sec) {
        this.total_sec = total_sec;
    }

    public long getUpdate_time() {
        return update_time;
    }

    public void setUpdate_time(long update_time) {
        this.update_time = update_time;
    }
}
