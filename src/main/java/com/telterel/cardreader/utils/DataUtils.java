/*
 * Small helpers for the app: Java serialization of column values to bytes and back, display
 * strings for a contact name and a transcription time estimate, and null-tolerant string and
 * number handling. serialize and deserialize are a pair. Every checked stream failure is turned
 * into IllegalArgumentException, so callers need no try block.
 */
package com.telterel.cardreader.utils;

import android.content.Context;
import android.text.TextUtils;

import com.telterel.api.libs.fullcontact4j.http.cardreader.model.Name;
import com.telterel.cardreader.R;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class DataUtils {

    /**
     * Java serialization, used for the BLOB columns. Null is written too, so a null value still
     * gives bytes for a NOT NULL column and reads back as null.
     */
    public static byte[] serialize(Object object) {
        try {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            ObjectOutputStream out = new ObjectOutputStream(bytes);
            out.writeObject(object);
            // Closing flushes the object stream's buffer into bytes; reading the array before this
            // could miss the tail.
            out.close();
            return bytes.toByteArray();
        } catch (IOException e) {
            throw new IllegalArgumentException("Cannot serialize " + object, e);
        }
    }

    /**
     * Reads back what serialize wrote; a null array (a NULL column) gives null.
     */
    public static Object deserialize(byte[] bytes) {
        if (bytes == null) {
            return null;
        }
        try {
            // The stream header is checked on construction, so bytes not made by serialize already
            // fail here, as IllegalArgumentException.
            ObjectInputStream in = new ObjectInputStream(new ByteArrayInputStream(bytes));
            Object object = in.readObject();
            in.close();
            return object;
        } catch (IOException e) {
            throw new IllegalArgumentException("Cannot deserialize", e);
        } catch (ClassNotFoundException e) {
            throw new IllegalArgumentException("Cannot deserialize", e);
        }
    }

    /**
     * Given, middle and family name joined by spaces, skipping the empty parts; "" for no name.
     */
    public static String getNameString(Name name) {
        if (name == null) {
            return "";
        }
        List<String> parts = new ArrayList<String>();
        // Null and empty parts are both dropped, so a name with only a family name gives just that
        // name, with no leading spaces.
        for (String part : new String[]{name.getGivenName(), name.getMiddleName(), name.getFamilyName()}) {
            if (!TextUtils.isEmpty(part)) {
                parts.add(part);
            }
        }
        return TextUtils.join(" ", parts);
    }

    /**
     * How long a transcription should still take. An estimate that has passed reads as "soon".
     */
    public static String getEstimationString(Context context, long minutesLeft) {
        if (minutesLeft <= 0) {
            return context.getString(R.string.card_transcribing_soon);
        }
        // The count is passed twice: once to choose the plural form and once as the format
        // argument. For example, 1 gives the singular text.
        return context.getResources().getQuantityString(R.plurals.card_transcribing_minutes_left,
                (int) minutesLeft, (int) minutesLeft);
    }

    public static String toUpperCase(String text) {
        return text == null ? null : text.toUpperCase(Locale.getDefault());
    }

    public static boolean contains(String text, String part) {
        return text != null && part != null && text.contains(part);
    }

    public static int parseInt(String text, int defaultValue) {
        try {
            // Null, blank or non-numeric text and numbers outside the int range all return
            // defaultValue.
            return Integer.parseInt(text);
        } catch (NumberFormatException e) {
            return defaultValue;
        }
    }
}
