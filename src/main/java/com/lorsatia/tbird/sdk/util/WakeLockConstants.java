/*
 * Defines two IDs offset from the SDK base ID: base plus 3 and base plus 6.
 */
package com.lorsatia.tbird.sdk.util;

import com.lorsatia.tbird.sdk.TweetyBird;

public final class WakeLockConstants {

  private static final int BASE_VALUE = TweetyBird.BASE_ID;

  public static final int FIRST_VALUE = BASE_VALUE + 3;
  public static final int SECOND_VALUE = FIRST_VALUE + 3;
}
