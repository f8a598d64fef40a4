/*
 * Base for one-time setup steps whose completion is a boolean flag in the given SharedPreferences,
 * keyed by the subclass's UUID string; isBootstrapped reads it with a default of false.
 */
package norrolio.gameconsole.bootstrap;

import android.content.SharedPreferences;

import com.dalrodex.utils.Countdown;

import java.io.IOException;
import java.util.UUID;

import norrolio.gameconsole.services.Bootstrapper;

public abstract class AbstractBootstrapper implements Bootstrapper
{
  private final UUID uuid;

  protected AbstractBootstrapper(UUID uuid)
  {
    this.uuid = uuid;
  }

  @Override
  public boolean isBootstrapped(SharedPreferences preferences)
  {
    return preferences.getBoolean(uuid.toString(), false);
  }

  protected void markBootstrapped(SharedPreferences preferences)
  {
    // commit writes the flag synchronously before returning.
    preferences.edit().putBoolean(uuid.toString(), true).commit();
  }

  public abstract boolean bootstrap(SharedPreferences preferences, Countdown timeout) throws IOException;
}
