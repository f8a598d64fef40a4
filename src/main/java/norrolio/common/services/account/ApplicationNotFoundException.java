/*
 * Checked exception for when no application record exists for a package name; the message embeds
 * that package name.
 */
package norrolio.common.services.account;

import com.dalrodex.utils.AndroidUtils;

public class ApplicationNotFoundException extends Exception
{
    private static final long serialVersionUID = 248814093339742831L;

    public ApplicationNotFoundException(String packageName)
    {
        super(AndroidUtils.usFormat("Application with package name '%s' was not found in local repository", packageName));
    }
}
