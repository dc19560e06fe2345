/*
 * Robolectric tests that drive TagsActivity and check each outcome in up to three places: the rows
 * of its list, the tag table of CardReaderDatabase and the server's own tags fetched with
 * AccountTagsRequest. signIn gives every test a fresh account, so the exact-list comparisons see
 * only the tags that test created. Tags are seeded on the server with createOnServer. The test
 * then acts through the UI: the new-name field's editor action, the edit and done menu items, row
 * buttons and checkboxes. Results arrive later, so the test polls conditions with waitUntil or
 * waitFor instead of asserting at once, and names, localNames and sorted turn the screen and the
 * database into plain name lists for comparison.
 */
package com.telterel.cardreader.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.ConnectivityManager;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.ListView;

import com.telterel.addressbook.api.entity.AccessToken;
import com.telterel.addressbook.api.entity.addressBook.Tag;
import com.telterel.addressbook.api.requests.addressBook.AccountTagsRequest;
import com.telterel.addressbook.api.requests.addressBook.CreateTagRequest;
import com.telterel.addressbook.api.requests.addressBook.DeleteTagRequest;
import com.telterel.cardreader.R;
import com.telterel.cardreader.data.TagDB;
import com.telterel.cardreader.db.CardReaderDatabase;
import com.telterel.cardreader.utils.AccountUtils;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.UUID;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class TagsActivityTest extends ShellTestCase {

    private AccessToken mToken;

    @Before
    public void signIn() throws Exception {
        // A random UUID in the address gives each test a new account with no tags; with a reused
        // account, tags left by another test would break waitFor's exact list match.
        String email = "tags-" + UUID.randomUUID() + "@example.com";
        // The token is kept for the direct API requests (create, delete, list) that go around the
        // activity.
        mToken = new AccessToken(server().newToken(email));
        // Registers the account in the app with the same token value, so the activity works as
        // this user.
        AccountUtils.addFullContactAccount(mApp, email, mToken.getValue());
    }

    @Test
    public void listsCreatesRenamesAndDeletesTags() throws Exception {
        // Created as Beta then Alpha, yet the list is expected as Alpha, Beta: the screen orders
        // tags by name, not by creation.
        createOnServer("Beta");
        createOnServer("Alpha");
        // setup() takes the activity through create, start and resume before the list is read.
        final TagsActivity activity = Robolectric.buildActivity(TagsActivity.class).setup().get();
        waitFor(activity, Arrays.asList("Alpha", "Beta"));

        EditText newName = (EditText) activity.findViewById(R.id.new_tag_name);
        newName.setText("Gamma");
        // The Done action on the field creates the tag; the field must be empty right after, while
        // the new row only shows up later.
        newName.onEditorAction(EditorInfo.IME_ACTION_DONE);
        assertEquals("", newName.getText().toString());
        waitFor(activity, Arrays.asList("Alpha", "Beta", "Gamma"));

        // In edit mode each row has an editable name and a delete button; row 0 is Alpha and row 1
        // is Beta, as the list is sorted.
        activity.onOptionsItemSelected(new RoboMenuItem(R.id.action_edit));
        ((EditText) row(activity, 0).findViewById(R.id.tag_name)).setText("Delta");
        // Renamed, then deleted: its rename fails once the delete is done.
        ((EditText) row(activity, 1).findViewById(R.id.tag_name)).setText("Beta 2");
        row(activity, 1).findViewById(R.id.delete_tag).performClick();
        // Done commits the pending rename of row 0 and the delete of row 1 together.
        activity.onOptionsItemSelected(new RoboMenuItem(R.id.action_done));

        // Alpha became Delta, Beta is gone and Gamma stays, so sorted this is Delta, Gamma.
        List<String> expected = Arrays.asList("Delta", "Gamma");
        // The local table is checked first, sorted because its cursor order is not asserted, then
        // the screen.
        waitUntil(() -> expected.equals(sorted(localNames())));
        waitFor(activity, expected);
        // The failed rename of the deleted tag must not surface as a deletion error naming "Beta
        // 2".
        assertFalse(ShadowToast.showedToast("The tag \"Beta 2\" could not be deleted."));
        List<String> onServer = new ArrayList<String>();
        // The server is asked directly, so this check does not rely on the app's local copy.
        for (Tag tag : new AccountTagsRequest(mToken).execute().getTags()) {
            onServer.add(tag.getName());
        }
        assertEquals(expected, sorted(onServer));
    }

    @Test
    public void refusedDeleteAndOfflineShowErrors() throws Exception {
        // Only Gone's id is kept, since that tag is deleted behind the activity's back.
        String gone = createOnServer("Gone");
        createOnServer("Kept");
        TagsActivity activity = Robolectric.buildActivity(TagsActivity.class).setup().get();
        waitFor(activity, Arrays.asList("Gone", "Kept"));

        // Deleted elsewhere meanwhile: the server refuses to delete it again.
        DeleteTagRequest delete = new DeleteTagRequest(mToken);
        delete.setTagUuid(gone);
        // The screen and local table still hold Gone after this.
        delete.execute();
        activity.onOptionsItemSelected(new RoboMenuItem(R.id.action_edit));
        // Row 0 is Gone, ahead of Kept by name.
        row(activity, 0).findViewById(R.id.delete_tag).performClick();
        activity.onOptionsItemSelected(new RoboMenuItem(R.id.action_done));
        // Although the server refuses the delete, the local table still ends with only Kept.
        waitUntil(() -> localNames().equals(Arrays.asList("Kept")));
        // The refusal surfaces as a toast naming the tag.
        assertEquals("The tag \"Gone\" could not be deleted.", ShadowToast.getTextOfLatestToast());

        // A null active network makes the device look offline to the activity.
        shadowOf((ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        activity.onOptionsItemSelected(new RoboMenuItem(R.id.action_edit));
        // Entering edit mode offline shows this dialog.
        assertDialog(R.string.offline_edit_dialog_message);
        EditText newName = (EditText) activity.findViewById(R.id.new_tag_name);
        newName.setText("Offline");
        newName.onEditorAction(EditorInfo.IME_ACTION_DONE);
        // Adding a tag offline shows its own dialog.
        assertDialog(R.string.offline_tag_dialog_message);
        // Nothing reached the server: only Kept is listed there.
        assertEquals(1, new AccountTagsRequest(mToken).execute().getTags().size());
    }

    @Test
    public void selectModeReturnsChosenTags() throws Exception {
        String alpha = createOnServer("Alpha");
        String beta = createOnServer("Beta");
        // Alpha's id is passed as already chosen, so it appears in the result without being
        // clicked.
        Intent intent = new Intent(mApp, TagsActivity.class)
                .putExtra(TagsActivity.EXTRA_SELECT_MODE, true)
                .putExtra(TagsActivity.EXTRA_CURRENT_TAGS, new ArrayList<String>(Arrays.asList(alpha)));
        TagsActivity activity = Robolectric.buildActivity(TagsActivity.class, intent).setup().get();
        waitFor(activity, Arrays.asList("Alpha", "Beta"));

        // Row 1 is Beta; clicking its checkbox adds it to the choice.
        row(activity, 1).findViewById(R.id.checkbox_tag).performClick();
        ((EditText) activity.findViewById(R.id.new_tag_name)).setText("Gamma");
        activity.onOptionsItemSelected(new RoboMenuItem(R.id.action_done_selecting));
        // The result is read only once the activity is finishing, as creating Gamma completes
        // later.
        waitUntil(activity::isFinishing);

        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        // The chosen ids come back under the EXTRA_SELECT_MODE key, the same key as the flag
        // passed in.
        List<String> chosen = (List<String>) shadowOf(activity).getResultIntent()
                .getSerializableExtra(TagsActivity.EXTRA_SELECT_MODE);
        // Three ids: the existing ones in list order, Alpha then Beta, followed by the new Gamma.
        assertEquals(3, chosen.size());
        assertEquals(Arrays.asList(alpha, beta), chosen.subList(0, 2));
        // Gamma's id, wrapped in single quotes, must find its row in the local table.
        Cursor gamma = CardReaderDatabase.getInstance().getTags("'" + chosen.get(2) + "'");
        assertTrue(gamma.moveToFirst());
        assertEquals("Gamma", CardReaderDatabase.mapToTag(gamma).getName());
        gamma.close();
    }

    /**
     * CreateTagRequest answers with a tag list; the id of its first entry is returned as the new
     * tag's id.
     */
    private String createOnServer(String name) throws Exception {
        CreateTagRequest request = new CreateTagRequest(mToken);
        request.setTagName(name);
        return request.execute().getTags().get(0).getId();
    }

    /**
     * Names in adapter order, which is the order the screen shows them.
     */
    private static List<String> names(TagsActivity activity) {
        ListAdapter adapter = ((ListView) activity.findViewById(android.R.id.list)).getAdapter();
        List<String> names = new ArrayList<String>();
        for (int i = 0; i < adapter.getCount(); i++) {
            names.add(((TagDB) adapter.getItem(i)).getName());
        }
        return names;
    }

    /**
     * Every local tag name, in cursor order; the cursor is closed before returning.
     */
    private static List<String> localNames() {
        List<String> names = new ArrayList<String>();
        Cursor cursor = CardReaderDatabase.getInstance().getTags();
        while (cursor.moveToNext()) {
            names.add(CardReaderDatabase.mapToTag(cursor).getName());
        }
        cursor.close();
        return names;
    }

    /**
     * Sorts in place and returns the same list, so the caller's list is changed too.
     */
    private static List<String> sorted(List<String> names) {
        Collections.sort(names);
        return names;
    }

    /**
     * Fails unless the latest dialog is still showing with the given string resource as its
     * message; it is dismissed afterwards so it is not left open over the next step.
     */
    private static void assertDialog(int message) {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(dialog.isShowing());
        assertEquals(RuntimeEnvironment.getApplication().getString(message), shadowOf(dialog).getMessage().toString());
        dialog.dismiss();
    }

    /**
     * Order counts as well as content, so a list with the right names in another order does not
     * satisfy it.
     */
    private static void waitFor(TagsActivity activity, List<String> names) throws Exception {
        waitUntil(() -> names.equals(names(activity)));
    }
}
