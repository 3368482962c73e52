/*
 * Holds a TTS enabled flag and a list of TtsVoiceBean voices. The SerializedName keys match the
 * Java names, so renaming a field leaves its JSON key unchanged. When absent, enabled reads false
 * and voices stays null.
 */
package cn.calsavia.android.bean;

import com.google.gson.annotations.SerializedName;

import java.util.List;

public class TtsVoicesBean {
    public TtsVoicesBean() {
    }

    @SerializedName(value = "enabled")
    private boolean enabled;

    @SerializedName(value = "voices")
    private List<TtsVoiceBean> voices;

    public boolean isEnabled() {
        return enabled;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    public List<TtsVoiceBean> getVoices() {
        return voices;
    }

    public void setVoices(List<TtsVoiceBean> voices) {
        this.voices = voices;
    }
}
