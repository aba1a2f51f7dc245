/*
 * PlaybackListener whose metadata, start, buffering, prepared, finish and stop callbacks all do
 * nothing, for callers that need a listener but ignore events.
 */
package unnamed;

public final class NoOpPlaybackListener implements PlaybackListener {

  @Override
  public final void onMetadata(MetadataSource metadata, String filePath, String extra) {
  }

  @Override
  public final void onStart() {
  }

  @Override
  public final void onBuffering() {
  }

  @Override
  public final void onPrepared() {
  }

  @Override
  public final void onFinish() {
  }

  @Override
  public final void onStop() {
  }

}
