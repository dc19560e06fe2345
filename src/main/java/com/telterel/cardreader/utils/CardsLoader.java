/*
 * Loads every card from the database and groups the cards by the group of their transcription
 * status, as a TreeMap ordered by those groups. A ContentObserver on the cards content Uri is
 * registered on first start and removed on reset. It marks the content changed so the base loader
 * reloads. Groups with no cards have no key.
 */
package com.telterel.cardreader.utils;

import android.content.Context;
import android.database.ContentObserver;
import android.database.Cursor;
import android.os.Handler;

import com.telterel.cardreader.data.Card;
import com.telterel.cardreader.data.TranscriptionStatus;
import com.telterel.cardreader.db.CardReaderDatabase;

import java.util.ArrayList;
import java.util.List;
import java.util.TreeMap;

public class CardsLoader extends AbstractDataLoader<TreeMap<TranscriptionStatus.Group, List<Card>>> {

    private ContentObserver mObserver;

    private CardReaderDatabase mDatabase;

    public CardsLoader(Context context, CardReaderDatabase database) {
        super(context);
        mDatabase = database;
    }

    @Override
    protected void onStartLoading() {
        super.onStartLoading();
        if (mObserver == null) {
            mObserver = new ContentObserver(new Handler()) {
                @Override
                public void onChange(boolean selfChange) {
                    super.onChange(selfChange);
                    onContentChanged();
                }
            };

            // notifyForDescendants is true, so a change to any Uri under the cards Uri, such as a
            // single card, also triggers a reload.
            getContext().getContentResolver().registerContentObserver(CardReaderDatabase.CARDS_CONTENT_URI, true, mObserver);
        }
    }

    @Override
    protected void onReset() {
        // The base reset releases the cached map first. The observer is then removed, and the next
        // start registers a new one.
        super.onReset();
        if (mObserver != null) {
            getContext().getContentResolver().unregisterContentObserver(mObserver);
            mObserver = null;
        }
    }

    @Override
    protected TreeMap<TranscriptionStatus.Group, List<Card>> buildData() {
        TreeMap<TranscriptionStatus.Group, List<Card>> result = new TreeMap<TranscriptionStatus.Group, List<Card>>();

        Cursor cursor = mDatabase.getCards();
        while (cursor.moveToNext()) {
            Card card = CardReaderDatabase.mapToCard(cursor);
            // A list is created the first time its group appears, and each list keeps the cursor's
            // row order.
            List<Card> cards = result.get(card.getStatus().getGroup());
            if (cards == null) {
                cards = new ArrayList<Card>();
                result.put(card.getStatus().getGroup(), cards);
            }
            cards.add(card);
        }
        cursor.close();
        return result;
    }

    @Override
    protected void emptyData(TreeMap<TranscriptionStatus.Group, List<Card>> data) {
        if (data != null) {
            data.clear();
        }
    }
}
