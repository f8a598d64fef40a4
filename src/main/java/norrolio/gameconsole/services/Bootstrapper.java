package norrolio.gameconsole.services;

import android.content.SharedPreferences;

import com.dalrodex.utils.Countdown;

import java.io.IOException;

public interface Bootstrapper{
  /**
   * Checks the given preferences for whether this task has already completed.
   */
  boolean isBootstrapped(SharedPreferences sp);
  /*
   * Inserts the requested data to the application.
   * Must be called only on the Bootstrap service process!
   * Must ensure timeout (throws exceptions when time is out)
   * @return true on success
   * */
  boolean bootstrap(SharedPreferences sp, Countdown countdown) throws IOException;

}
