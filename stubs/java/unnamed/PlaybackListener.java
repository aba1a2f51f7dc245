// Stand-in for an ad SDK type: ads are not rebuilt here.
package unnamed;

public interface PlaybackListener {
    void onMetadata(MetadataSource metadata, String filePath, String extra);

    void onStart();

    void onBuffering();

    void onPrepared();

    void onFinish();

    void onStop();
}
