// Stand-in for the sherpa-onnx speech engine (com.k2fsa.sherpa.onnx): only the members this app calls, no engine.
package com.k2fsa.sherpa.onnx;

public class OfflineTtsModelConfig {
    public OfflineTtsMatchaModelConfig matcha = new OfflineTtsMatchaModelConfig();
    public int numThreads = 1;
    public boolean debug;
    public String provider = "cpu";
}
