/*
 * Provides the user agent string through UserAgentStringGetter, which is set up once with the
 * application context when the provider is constructed.
 */
package norrolio.gameconsole.services.impl;

import android.content.Context;

import com.dalrodex.utils.Inject;
import com.dalrodex.utils.UserAgentStringGetter;

import norrolio.gameconsole.services.IUserAgentProvider;

public class WebKitUserAgentProvider implements IUserAgentProvider {

    @Inject
    public WebKitUserAgentProvider(Context context) {
        UserAgentStringGetter.setup(context.getApplicationContext());
    }

    @Override
    public String getUserAgent() {
        return UserAgentStringGetter.get();
    }
}
