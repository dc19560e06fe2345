/*
 * Robolectric tests of the integration screens: the Zapier screen with its zap list and
 * ZapActivity, the webhooks list with EditWebhookActivity, and the SettingsActivity hub that leads
 * to them. Zaps reach the app in two ways: they are added on the server through ZapsRoute and
 * pulled with the refresh item, or written straight into CardReaderDatabase. Webhooks are written
 * through the editor or straight into the database. Screens are expected to show database changes
 * after their controller runs pause, stop, restart and resume, which is how these tests refresh
 * them. Help links are checked as ACTION_VIEW intents whose data is a URL string resource.
 */
package com.telterel.cardreader.ui;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.telterel.cardreader.R;
import com.telterel.cardreader.data.Webhook;
import com.telterel.cardreader.data.Zap;
import com.telterel.cardreader.db.CardReaderDatabase;
import com.telterel.cardreader.utils.AccountUtils;
import com.telterel.standin.ZapsRoute;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;

import java.util.UUID;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class ZapierWebhooksTest extends ShellTestCase {

    private String mEmail;

    @Before
    public void signIn() throws Exception {
        // A random address per test keeps each account's zaps apart; the address is kept because
        // ZapsRoute adds zaps by email.
        mEmail = "hooks-" + UUID.randomUUID() + "@example.com";
        AccountUtils.addFullContactAccount(mApp, mEmail, server().newToken(mEmail));
    }

    @Test
    public void zapierListsRefreshesAndOpensZaps() throws Exception {
        final ZapierIntegrationActivity activity = Robolectric.buildActivity(ZapierIntegrationActivity.class).setup().get();
        // The refresh item turning visible is the point the test waits for before checking the
        // empty state.
        waitUntil(() -> menu(activity).findItem(R.id.action_refresh).isVisible());
        // With no zaps the empty container is shown and the help link hidden, so get_started is
        // the way to the help page.
        assertEquals(View.VISIBLE, activity.findViewById(R.id.container_no_zaps).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.help).getVisibility());
        activity.findViewById(R.id.get_started).performClick();
        assertBrowsed(activity, R.string.zapier_help_url);

        // This zap exists only on the server until the refresh item is used.
        ZapsRoute.of(server()).addZap(mEmail, "Cards to sheet", "https://hooks.zapier.example/1");
        activity.onOptionsItemSelected(new RoboMenuItem(R.id.action_refresh));
        final ListView list = (ListView) activity.findViewById(android.R.id.list);
        // The list count reaching 1 shows the refreshed zap was loaded.
        waitUntil(() -> list.getAdapter().getCount() == 1);
        assertEquals(View.GONE, activity.findViewById(R.id.container_no_zaps).getVisibility());
        assertEquals(View.VISIBLE, list.getVisibility());
        // Once zaps are listed, the help link leads to the same page as get_started.
        activity.findViewById(R.id.help).performClick();
        assertBrowsed(activity, R.string.zapier_help_url);

        // Position 0 is the only zap; its screen must show the name and URL given to ZapsRoute.
        list.performItemClick(null, 0, 0);
        ZapActivity zap = next(activity, ZapActivity.class);
        assertEquals("Cards to sheet", ((TextView) zap.findViewById(R.id.zap_name)).getText().toString());
        assertEquals("https://hooks.zapier.example/1", ((TextView) zap.findViewById(R.id.zap_url)).getText().toString());
    }

    @Test
    public void zapierObservesZapsOnlyWhileStarted() throws Exception {
        ActivityController<ZapierIntegrationActivity> controller =
                Robolectric.buildActivity(ZapierIntegrationActivity.class).setup();
        // After a restart exactly one observer is registered on the zaps URI, so starting again
        // does not add a second one.
        controller.pause().stop().restart().resume();
        assertEquals(1, shadowOf(mApp.getContentResolver()).getContentObservers(CardReaderDatabase.ZAPS_CONTENT_URI).size());
        controller.pause().stop().destroy();
        // After stop and destroy none remains.
        assertEquals(0, shadowOf(mApp.getContentResolver()).getContentObservers(CardReaderDatabase.ZAPS_CONTENT_URI).size());
    }

    @Test
    public void webhooksAreAddedEditedAndDeleted() throws Exception {
        // The controller is kept so the list can be cycled later to reload it.
        ActivityController<WebhooksIntegrationActivity> controller =
                Robolectric.buildActivity(WebhooksIntegrationActivity.class).setup();
        WebhooksIntegrationActivity activity = controller.get();
        assertEquals(View.VISIBLE, activity.findViewById(R.id.container_no_webhooks).getVisibility());
        activity.findViewById(R.id.help).performClick();
        assertBrowsed(activity, R.string.webhooks_help_url);

        // A new webhook has no id yet, so the editor hides delete.
        activity.onOptionsItemSelected(new RoboMenuItem(R.id.action_add_webhook));
        EditWebhookActivity editor = next(activity, EditWebhookActivity.class);
        assertFalse(menu(editor).findItem(R.id.action_delete).isVisible());
        // A name of only a space counts as empty, so Done stays disabled.
        assertDone(editor, false, " ", "https://crm.example/cards");
        // An ftp URL is refused even with a valid name.
        assertDone(editor, false, "CRM", "ftp://crm.example/cards");
        // A non-blank name and an https URL enable Done.
        assertDone(editor, true, "CRM", "https://crm.example/cards");
        editor.onOptionsItemSelected(new RoboMenuItem(R.id.action_done));
        assertTrue(editor.isFinishing());

        // The cycle makes the list screen reload and show the saved webhook.
        controller.pause().stop().restart().resume();
        ListView list = (ListView) activity.findViewById(android.R.id.list);
        assertEquals(View.VISIBLE, list.getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.container_no_webhooks).getVisibility());
        list.performItemClick(null, 0, 0);
        // The edit intent carries the webhook's id in EXTRA_WEBHOOK_ID; it is replayed into a new
        // editor, which opens filled in and with delete shown.
        Intent edit = shadowOf(activity).getNextStartedActivity();
        editor = Robolectric.buildActivity(EditWebhookActivity.class, edit).setup().get();
        assertEquals("CRM", ((EditText) editor.findViewById(R.id.webhook_name)).getText().toString());
        assertTrue(menu(editor).findItem(R.id.action_delete).isVisible());
        // An http URL is accepted as well as https.
        assertDone(editor, true, "CRM leads", "http://crm.example/leads");
        editor.onOptionsItemSelected(new RoboMenuItem(R.id.action_done));
        // The stored row is looked up by the id from the intent; -1 is only the default for a
        // missing extra.
        Webhook stored = CardReaderDatabase.getInstance().getWebhook(edit.getIntExtra(EditWebhookActivity.EXTRA_WEBHOOK_ID, -1));
        assertEquals("CRM leads", stored.getName());
        assertEquals("http://crm.example/leads", stored.getUrl());

        // A fresh editor from the same intent is used to delete that webhook.
        editor = Robolectric.buildActivity(EditWebhookActivity.class, edit).setup().get();
        editor.onOptionsItemSelected(new RoboMenuItem(R.id.action_delete));
        assertTrue(editor.isFinishing());
        // After the delete, getWebhook gives null for the id.
        assertNull(CardReaderDatabase.getInstance().getWebhook(stored.getId()));
    }

    @Test
    public void webhookLimitShowsFooterAndDisablesAdd() throws Exception {
        // Adds Hook 1 to Hook 4, one fewer than the limit of 5 named in the header.
        for (int i = 1; i < 5; i++) {
            addWebhook(i);
        }
        ActivityController<WebhooksIntegrationActivity> controller =
                Robolectric.buildActivity(WebhooksIntegrationActivity.class).setup();
        WebhooksIntegrationActivity activity = controller.get();
        assertEquals(activity.getString(R.string.webhooks_limit_header, 5),
                ((TextView) activity.findViewById(R.id.webhooks_limit_header)).getText().toString());
        // With four webhooks, adding is still allowed and the limit footer stays hidden.
        assertTrue(menu(activity).findItem(R.id.action_add_webhook).isEnabled());
        assertEquals(View.GONE, footer(activity).getVisibility());

        // The fifth webhook reaches the limit; after the cycle the add item is disabled and the
        // footer shown.
        addWebhook(5);
        controller.pause().stop().restart().resume();
        assertFalse(menu(activity).findItem(R.id.action_add_webhook).isEnabled());
        assertEquals(View.VISIBLE, footer(activity).getVisibility());
    }

    @Test
    public void settingsHubOpensIntegrationsAndMarksThoseSetUp() throws Exception {
        ActivityController<SettingsActivity> controller = Robolectric.buildActivity(SettingsActivity.class).setup();
        SettingsActivity settings = controller.get();
        // With no zap stored, the Zapier entry is disabled and neither enabled marker shows.
        assertFalse(settings.findViewById(R.id.zapier).isEnabled());
        assertEquals(View.GONE, settings.findViewById(R.id.zapier_enabled).getVisibility());
        assertEquals(View.GONE, settings.findViewById(R.id.webhooks_enabled).getVisibility());

        // Written straight into the local table with a fixed id, not through the server.
        Zap zap = new Zap();
        zap.setId(7);
        zap.setName("Cards to sheet");
        zap.setUrl("https://hooks.zapier.example/7");
        CardReaderDatabase.getInstance().addZap(zap);
        addWebhook(1);
        // The cycle makes the settings screen read the table again.
        controller.pause().stop().restart().resume();
        assertTrue(settings.findViewById(R.id.zapier).isEnabled());
        assertEquals(View.VISIBLE, settings.findViewById(R.id.zapier_enabled).getVisibility());
        assertTrue(settings.findViewById(R.id.webhooks).isEnabled());
        assertEquals(View.VISIBLE, settings.findViewById(R.id.webhooks_enabled).getVisibility());
        // Salesforce was never set up, so its marker stays hidden.
        assertEquals(View.GONE, settings.findViewById(R.id.salesforce_enabled).getVisibility());

        // Two arrays in step: clicking containers[i] must start screens[i], for example index 1
        // pairs the Zapier container with ZapierIntegrationActivity.
        int[] containers = {R.id.container_fullcontact, R.id.container_zapier, R.id.container_salesforce, R.id.container_webhooks};
        Class<?>[] screens = {FullContactActivity.class, ZapierIntegrationActivity.class,
                SalesforceIntegrationActivity.class, WebhooksIntegrationActivity.class};
        for (int i = 0; i < containers.length; i++) {
            settings.findViewById(containers[i]).performClick();
            // getNextStartedActivity takes each intent off the queue, so every loop turn sees the
            // screen started by its own click.
            assertEquals(screens[i].getName(), shadowOf(settings).getNextStartedActivity().getComponent().getClassName());
        }
    }

    private static void addWebhook(int number) {
        Webhook webhook = new Webhook();
        webhook.setName("Hook " + number);
        webhook.setUrl("https://hooks.example/" + number);
        CardReaderDatabase.getInstance().addWebhook(webhook);
    }

    /**
     * The adapter's last position is taken as the limit footer; getView gets no view to reuse, so
     * it builds a fresh view whose visibility is then checked.
     */
    private static View footer(WebhooksIntegrationActivity activity) {
        ListView list = (ListView) activity.findViewById(android.R.id.list);
        ListAdapter adapter = list.getAdapter();
        return adapter.getView(adapter.getCount() - 1, null, list);
    }

    /**
     * The Done item's enabled state is read right after the fields change, so the menu must follow
     * each edit.
     */
    private static void assertDone(EditWebhookActivity editor, boolean enabled, String name, String url) {
        ((EditText) editor.findViewById(R.id.webhook_name)).setText(name);
        ((EditText) editor.findViewById(R.id.webhook_url)).setText(url);
        assertEquals(enabled, menu(editor).findItem(R.id.action_done).isEnabled());
    }

    /**
     * Consumes the next started intent, which must view the URL held by the string resource.
     */
    private static void assertBrowsed(Activity activity, int url) {
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        assertEquals(activity.getString(url), intent.getDataString());
    }
}
