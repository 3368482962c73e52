/*
 * Read-only holder for the name of one text-to-speech voice.
 */
package cn.calsavia.android.bean;

public class TtsVoiceBean {
    private String name;

    public String getName() {
        return name;
    }
}
