/*
 * Measures the wall-clock time between start and stop in milliseconds and logs the given alert at
 * info level when it reaches the limit. Calling stop without start still measures, from the last
 * start or from zero, and logs a warning first.
 */
package com.dalsaro.st.util;

import org.apache.log4j.Logger;

public class PerformanceMonitor
{  
  private static final Logger sLogger = Logger.getLogger(PerformanceMonitor.class);
  
  private long mStartTime = 0;
  private long mEndTime = 0;
  private long mMaxDuration;
  private String mAlert;
  private boolean mIsStarted = false;
  
  public PerformanceMonitor(String alert, long maxDuration)
  {
    // maxDuration is the number of milliseconds of execution before the alert is logged.
    mMaxDuration = maxDuration;
    mAlert = alert;
  }
  
  public void start()
  {
    mIsStarted = true;
    mStartTime = System.currentTimeMillis();
  }
  
  public void stop()
  {
    if (! mIsStarted)
    {
      sLogger.warn("The Performance monitor was not started. The measurement will not be accurate.");
    }
    mIsStarted = false;
    mEndTime = System.currentTimeMillis();
    long duration = mEndTime - mStartTime;
    // The limit is inclusive: with maxDuration 500 a 500 ms run is reported.
    if (duration >= mMaxDuration)
    {
      sLogger.info(mAlert + " [duration was " + duration + " milliseconds]");
    }
  }
}
