// Stand-in for VideoHandle.OnEditorListener (EpMedia, an FFmpeg build for Android that cannot run on the JVM): job outcome.
package VideoHandle;

public interface OnEditorListener {
    void onSuccess();

    void onFailure();

    void onProgress(float progress);
}
