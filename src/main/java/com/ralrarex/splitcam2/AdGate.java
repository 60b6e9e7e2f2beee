package com.ralrarex.splitcam2;

/**
 * Process-wide interstitial pacing. The state is not persisted, so it resets when the process
 * restarts.
 */
public class AdGate  {

  private static AdGate instance = null;
  private boolean adWanted;  // We need to see an ad later
  private long lastShownMillis;
  
  private AdGate(){}
  
  public static AdGate getInstance() {
      if(instance == null) {
          instance = new AdGate();
      }
      return instance;
  }
    
  public void setLastShownMillis(long l) {
	  lastShownMillis = l;
  }
 
  public void setAdWanted(boolean b) {
	  adWanted = b;
  }
	  
  /**
   * Checks that the system clock reports a non-negative time.
   */
  public boolean isClockSane()
    { return System.currentTimeMillis() >= 0; }

  public boolean isAdWanted()
  { return adWanted; }

  public boolean isIntervalElapsed()
  {
    // lastShownMillis starts at 0, so the first check passes. After a show, 179 999 ms gives 179
    // s, which is not yet elapsed; 180 s is required.
    long elapsed = System.currentTimeMillis() - lastShownMillis;
    elapsed /= 1000;

    return elapsed >= 3 * 60;
  }
}
