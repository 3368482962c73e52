// Stand-in for the sherpa-onnx speech engine (com.k2fsa.sherpa.onnx): only the members this app calls, no engine.
package com.k2fsa.sherpa.onnx;

public class OfflineTtsMatchaModelConfig {
    public String acousticModel = "";
    public String vocoder = "";
    public String lexicon = "";
    public String tokens = "";
    public String dataDir = "";
    public String dictDir = "";
}
