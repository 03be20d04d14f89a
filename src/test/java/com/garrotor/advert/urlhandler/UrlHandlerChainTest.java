package com.garrotor.advert.urlhandler;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import com.lantator.AppTestRunner;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;

/** The chain hands each URL to the first handler that claims it. */
@RunWith(AppTestRunner.class)
public class UrlHandlerChainTest {
    private final Activity app = Robolectric.buildActivity(Activity.class).setup().get();
    private int finished;

    private UrlHandlerChain chain(boolean withBrowser) {
        UrlHandler.Listener listener = () -> finished++;
        UrlHandlerChain chain = new UrlHandlerChain();
        chain.addHandler(new TelUrlHandler(app, listener));
        chain.addHandler(new SmsUrlHandler(app, listener));
        chain.addHandler(new MailUrlHandler(app, listener));
        chain.addHandler(new GeoUrlHandler(app, listener));
        if (withBrowser) {
            chain.addHandler(new BrowserUrlHandler(app, listener));
        }
        return chain;
    }

    private void assertRoutes(String url, String action) {
        assertTrue(chain(true).handle(url));
        Intent started = shadowOf(app).getNextStartedActivity();
        assertEquals(action, started.getAction());
        assertEquals(url, started.getDataString());
    }

    @Test
    public void routesEachSchemeToItsIntent() {
        assertRoutes("tel:5551234", Intent.ACTION_DIAL);
        assertRoutes("sms:5551234", Intent.ACTION_SENDTO);
        assertRoutes("smsto:5551234", Intent.ACTION_SENDTO);
        assertRoutes("mailto:someone@example.com", Intent.ACTION_SENDTO);
        assertRoutes("geo:52.5,13.4", Intent.ACTION_VIEW);
        assertRoutes("http://www.example.com/page", Intent.ACTION_VIEW);
        assertEquals(6, finished);
    }

    @Test
    public void unclaimedUrlIsNotHandled() {
        assertFalse(chain(false).handle("http://www.example.com/"));
        assertFalse(chain(false).handle("SMS:5551234"));
        assertNull(shadowOf(app).getNextStartedActivity());
        assertEquals(0, finished);
    }
}
