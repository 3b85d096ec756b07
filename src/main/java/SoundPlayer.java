/*
 * Plays one audio resource at a time on a background thread that the constructor starts. queue
 * records the wanted index and bumps requestCount; run polls that count every 10 ms, stops the
 * current Player, builds a new one from the resource named in fileNames and starts it. For a
 * looping entry, run keeps a request pending and waits up to that entry's duration, so the same
 * clip is rebuilt and restarted until stopPlayback clears the request.
 */
import javax.microedition.media.Manager;
import javax.microedition.media.Player;

public final class SoundPlayer implements Runnable {
  private static Player player = null;

  /**
   * Pending requests; run treats any value of 1 or more as a single request.
   */
  private static int requestCount = 0;
  /**
   * -1 whenever nothing plays.
   */
  private static int playingIndex = -1;
  private static int requestedIndex = -1;
  private static String[] fileNames;
  private static boolean[] looping;
  private static int[] loopDurations;

  public SoundPlayer(String[] files, boolean[] loops, int[] durations) {
    fileNames = files;
    looping = loops;
    loopDurations = durations;
    new Thread(this).start();
  }

  public final void queue(int index, boolean loop) {
    if(looping != null && index < looping.length) {
      // The loop flag is stored only for indexes inside the array.
      looping[index] = loop;
    }

    requestedIndex = index;
    ++requestCount;
  }

  public final void run() {
    while(true) {
      while(true) {
        while(requestCount < 1) {
          try {
            Thread.sleep(10L);
          } catch (Exception e) {
          }
        }

        requestCount = 0;
        stopPlayback();

        try {
          // The MIME type comes from the file extension: .mid gives audio/midi, .amr gives
          // audio/amr and anything else audio/x-wav; the resource is read from the root path.
          player = Manager.createPlayer(getClass().getResourceAsStream(new StringBuffer().append("/").append(fileNames[requestedIndex]).toString()), fileNames[requestedIndex].toLowerCase().endsWith(".mid")?"audio/midi":(fileNames[requestedIndex].toLowerCase().endsWith(".amr")?"audio/amr":"audio/x-wav"));
        } catch (Exception e) {
        }

        try {
          if(player != null) {
            player.start();
            playingIndex = requestedIndex;
          }
        } catch (Exception e) {
          ;
        }

        // looping sounds keep the request pending so the clip is restarted after its duration
        if(requestedIndex >= 0 && looping != null && looping[requestedIndex]) {
          long startTime = System.currentTimeMillis();
          requestCount = 1;

          // A new queue call does not cut the wait short, as requestCount stays at least 1; only
          // stopPlayback, which resets playingIndex and the count, ends it early.
          while(System.currentTimeMillis() < startTime + loopDurations[requestedIndex] && requestCount >= 1 && playingIndex == requestedIndex) {
            try {
              Thread.sleep(10L);
            } catch (Exception e) {
              ;
            }
          }
        }
      }
    }
  }

  public static void stopPlayback() {
    requestCount = 0;
    playingIndex = -1;

    try {
      if(player != null) {
        player.stop();
        player.close();
      }
    } catch (Exception e) {
      ;
    }

    player = null;
  }
}
