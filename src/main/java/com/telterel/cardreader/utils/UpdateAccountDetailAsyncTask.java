/*
 * When account details arrive, saves the display name and avatar URL, then derives the remaining
 * card quota from the plan's feature list.
 */
package com.telterel.cardreader.utils;

import android.content.Context;
import android.util.Log;

import com.telterel.addressbook.api.entity.account.AccountDetail;
import com.telterel.cardreader.prefs.Preferences;

import java.util.List;
import java.util.Map;

/**
 * Stores the received account's name, avatar URL and remaining cards count in preferences.
 */
public class UpdateAccountDetailAsyncTask extends AccountDetailAsyncTask {

    private static final String TAG = "UpdateAccountDetails";
    private final Preferences mPreferences;

    public UpdateAccountDetailAsyncTask(Context context) {
        super(context);
        mPreferences = new Preferences(context);
    }

    @Override
    protected void onAccountDetailReceived(AccountDetail accountDetail) {
        // A null detail leaves every stored preference unchanged.
        if (accountDetail != null) {
            // Name parts are joined with one space only when both are present, e.g. "Ada" plus
            // "Lovelace" gives "Ada Lovelace", and a missing given name gives just the family
            // name.
            StringBuilder name = new StringBuilder();
            if(accountDetail.getGivenName() != null) {
                name.append(accountDetail.getGivenName());
            }
            if(accountDetail.getFamilyName() != null) {
                if(name.length() > 0) {
                    name.append(" ");
                }
                name.append(accountDetail.getFamilyName());
            }
            mPreferences.setAccountDetailName(name.toString());

            String avatarUrl = accountDetail.getPhotoUrl();
            mPreferences.setAccountDetailAvatarUrl(avatarUrl);

            int remainingCardsCount = 0;
            try {
                Map<String, Object> plan = accountDetail.getPlan();
                List<Map<String, Object>> features = (List<Map<String, Object>>) plan.get("features");
                for (Map feature : features) {
                    if ("cardreader".equals(feature.get("id"))) {
                        // Values are parsed through Double, so both "25" and "25.0" give 25.
                        int quota = Double.valueOf(feature.get("quota").toString()).intValue();
                        Map<String, Object> usage = (Map<String, Object>)feature.get("usage");
                        int current = Double.valueOf(usage.get("current").toString()).intValue();
                        // For example, quota 25 and current 10 give 15; usage above quota gives a
                        // negative count.
                        remainingCardsCount = quota - current;
                        break;
                    }
                }
                // If the plan has no "cardreader" feature, 0 is stored. If any lookup or cast
                // throws, nothing is stored and the old count stays.
                mPreferences.setRemainingCardsCount(remainingCardsCount);
            } catch (Exception e) {
                Log.w(TAG, "Unable to get remaining cards count from accounot details");
            }
        }
    }
}
