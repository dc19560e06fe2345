/*
 * Gives each Robolectric test a fresh app state. Before every test, one @Before binds a new
 * billing service object to the app's bind intent, and another clears the two database singletons
 * through reflection and initializes the database on the new application. The server is started on
 * demand through server() and stopped once per class in stopServer. The static helpers read list
 * rows, count and close cursors, and build Tag objects.
 */
package com.telterel.cardreader;

import android.app.Activity;
import android.app.Application;
import android.database.Cursor;
import android.view.View;
import android.widget.ListView;

import com.android.vending.billing.InAppBillingService;
import com.telterel.addressbook.api.entity.addressBook.Tag;
import com.telterel.cardreader.db.CardReaderDatabase;
import com.telterel.cardreader.db.CardReaderDatabaseHelper;
import com.telterel.standin.StandInServer;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;

import static org.robolectric.Shadows.shadowOf;

/**
 * Base of the app's tests. Robolectric builds a new application for each test, but the database
 * singletons outlive it and hold a connection Robolectric has closed, so they are built anew.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class CardReaderTestCase {

    /** The application Robolectric built for the test. */
    protected final Application mApp = RuntimeEnvironment.getApplication();

    /** The Play Store's billing service, bound by the app's IabHelper: owns nothing unless told. */
    protected InAppBillingService mPlayBilling;

    @Before
    public void installPlayBilling() {
        mPlayBilling = new InAppBillingService();
        // Binding is answered by this object, so every bindService call for the billing intent
        // during the test reaches mPlayBilling.
        shadowOf(mApp).setComponentNameAndServiceForBindServiceForIntent(
                InAppBillingService.bindIntent(), InAppBillingService.COMPONENT, mPlayBilling);
    }

    @Before
    public void resetDatabase() throws Exception {
        for (Class<?> type : new Class<?>[]{CardReaderDatabase.class, CardReaderDatabaseHelper.class}) {
            // The field name must match the private static mInstance in both classes, or
            // getDeclaredField throws NoSuchFieldException and every test fails in setup.
            Field instance = type.getDeclaredField("mInstance");
            instance.setAccessible(true);
            instance.set(null, null);
        }
        // Called after the reset, so the singletons are rebuilt against this test's application.
        CardReaderDatabase.initialize(mApp);
    }

    /** The stand-in server, started for the test class and stopped after it. */
    protected static StandInServer server() throws Exception {
        return StandInServer.start();
    }

    @AfterClass
    public static void stopServer() {
        StandInServer.stop();
    }

    /** The view of the list's row at the position. */
    protected static View row(Activity activity, int position) {
        ListView list = (ListView) activity.findViewById(android.R.id.list);
        // Asking the adapter directly builds the row view even if the list hasn't laid it out.
        return list.getAdapter().getView(position, null, list);
    }

    /** The cursor's number of rows; closes the cursor. */
    protected static int count(Cursor cursor) {
        int count = cursor.getCount();
        cursor.close();
        return count;
    }

    protected static Tag tag(String id, String name) {
        Tag tag = new Tag();
        tag.setId(id);
        tag.setName(name);
        return tag;
    }
}
