package com.emc.vipr.hdfs.util;

import java.text.SimpleDateFormat;
import java.util.Date;

/** Handy helper for supporting rollover functionality. */
public final class RolloverHelper
{
  /** Available intervals */
  public static enum Interval
  {
    EVERY_SECOND("yyyy-MM-dd-HH-mm-ss"),
    EVERY_MINUTE("yyyy-MM-dd-HH-mm"),
    EVERY_HOUR("yyyy-MM-dd-HH"),
    EVERY_DAY("yyyy-MM-dd"),
    EVERY_MONTH("yyyy-MM"),
    EVERY_YEAR("yyyy"),
    NEVER("");

    private final SimpleDateFormat _format;

    private Interval(final String format)
    {
      // NEVER has no pattern and formats to an empty string, which removes %INTERVAL% from the
      // path entirely.
      _format = !format.isEmpty() ? new SimpleDateFormat(format) : null;
    }

    // SimpleDateFormat is not thread-safe, and each interval holds one.
    public synchronized String format(final Date timestamp)
    {
      return _format != null ? _format.format(timestamp) : "";
    }
  }

  private static final String PID = "%PID%";
  private static final String INTERVAL = "%INTERVAL%";

  /**
   * Given path and desired interval for which rollover should occur, try
   * to build appropriate path. Note that path may contain placeholders
   * for PID and interval, which get replaced during process.
   *
   * @param path Path value to transform
   * @param interval Interval for which rollover should occur
   * @return Transformed path value or same value back
   */
  public static final String generateFilename(final String path, final Interval interval)
  {
    Validate.isNotNullOrEmpty(path, "path");
    Validate.isNotNull(interval, "interval");

    final String pid = String.valueOf(ProcessHelper.pid());
    final String timestamp = interval.format(new Date());
    // Every occurrence of both placeholders is replaced, and a path without them comes back
    // unchanged. For example, EVERY_HOUR turns "app-%INTERVAL%.log" into a name carrying year,
    // month, day and hour digits.
    return path.replace(INTERVAL, timestamp).replace(PID, pid);
  }
}
