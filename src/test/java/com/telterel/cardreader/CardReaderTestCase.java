package com.telterel.cardreader;

import com.telterel.cardreader.db.CardReaderDatabase;
import com.telterel.cardreader.db.CardReaderDatabaseHelper;
import com.telterel.standin.StandInServer;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;

/**
 * Base of the app's tests. Robolectric builds a new application for each test, but the database
 * singletons outlive it and hold a connection Robolectric has closed, so they are built anew.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class CardReaderTestCase {

    @Before
    public void resetDatabase() throws Exception {
        for (Class<?> type : new Class<?>[]{CardReaderDatabase.class, CardReaderDatabaseHelper.class}) {
            Field instance = type.getDeclaredField("mInstance");
            instance.setAccessible(true);
            instance.set(null, null);
        }
        CardReaderDatabase.initialize(RuntimeEnvironment.getApplication());
    }

    /** The stand-in server, started for the test class and stopped after it. */
    protected static StandInServer server() throws Exception {
        return StandInServer.start();
    }

    @AfterClass
    public static void stopServer() {
        StandInServer.stop();
    }
}
