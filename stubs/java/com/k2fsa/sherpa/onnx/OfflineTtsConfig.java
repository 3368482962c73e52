// Stand-in for the sherpa-onnx speech engine (com.k2fsa.sherpa.onnx): only the members this app calls, no engine.
package com.k2fsa.sherpa.onnx;

public class OfflineTtsConfig {
    public OfflineTtsModelConfig model = new OfflineTtsModelConfig();
    public String ruleFsts = "";
    public String ruleFars = "";
    public int maxNumSentences = 1;
}
