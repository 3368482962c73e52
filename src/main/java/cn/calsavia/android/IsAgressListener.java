/*
 * Callback pair for an agree or disagree choice.
 */
package cn.calsavia.android;

public interface IsAgressListener {
    void onAgree();
    void onDisAgree();
}
