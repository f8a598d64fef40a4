/*
 * Setup step that creates the award mailslot through the injected MailslotService under the award
 * message category, then records completion under its fixed UUID and returns true.
 */
package norrolio.gameconsole.bootstrap;

import android.content.SharedPreferences;

import com.dalrodex.utils.Countdown;
import com.dalrodex.utils.Inject;

import java.io.IOException;
import java.util.UUID;

import norrolio.common.components.mailslot.MailslotService;
import norrolio.gameconsole.core.models.messages.MessageCategories;

public class MailslotCreationBootstrapper extends AbstractBootstrapper
{
  private final MailslotService mMailslotService;

  @Inject
  protected MailslotCreationBootstrapper(MailslotService mailslotService)
  {
    super(UUID.fromString("e74be57f-eabf-407d-adf7-fa0fee592004"));
    mMailslotService = mailslotService;
  }

  public static String AWARD_MAILSLOT = "awardMailslot";
  public static final String MISSIONS_MAILSLOT = "missionsMailslot";

  @Override
  public boolean bootstrap(SharedPreferences preferences, Countdown timeout) throws IOException
  {
    // If createMailslot throws IOException, markBootstrapped is not reached, so the flag stays
    // false and isBootstrapped keeps reporting the step as undone.
    mMailslotService.createMailslot(AWARD_MAILSLOT, MessageCategories.AWARD_CATEGORY);
    markBootstrapped(preferences);
    return true;
  }
}
