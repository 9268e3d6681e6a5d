/*
 * Receives a player's start, failure, stop and PCM buffer-level reports.
 */
package eldanor;

public interface PlayerCallback {

  public void playerStarted();

  public void playerException(Throwable t);

  public void playerStopped(int perf);

  public void playerPCMFeedBuffer(boolean isPlaying, int audioBufferSizeMs, int audioBufferCapacityMs);
}
