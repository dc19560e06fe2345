/*
 * Presents cards grouped by transcription-status group as one flat list for an AdapterView, where
 * each group contributes a header row followed by its cards. getItem turns a flat position into
 * either a group key or a card, and getItemViewType, isEnabled, getView and selectAll all build on
 * that mapping. getView inflates or recycles one of two row layouts, fills card rows according to
 * card status, and starts an asynchronous image load tied to the row's ImageView. In edit mode,
 * checkbox clicks record selections by card id in a shared sparse array that selectAll fills and
 * leaving edit mode clears. setCards must be called before any position-based method except
 * getCount.
 */
package com.telterel.cardreader.ui;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.text.TextUtils;
import android.util.SparseBooleanArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import com.telterel.api.libs.fullcontact4j.http.cardreader.model.Organization;
import com.telterel.cardreader.ImageLoaderAsyncTask;
import com.telterel.cardreader.R;
import com.telterel.cardreader.data.Card;
import com.telterel.cardreader.data.TranscriptionStatus;
import com.telterel.cardreader.data.TranscriptionStatus.Group;
import com.telterel.cardreader.utils.DataUtils;

import java.text.DateFormat;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

public class CardsAdapter extends BaseAdapter implements View.OnClickListener {

    /**
     * Holds the subviews of a card row and is stored as that row's tag, so a recycled row skips
     * findViewById; header rows get no holder.
     */
    static class ViewHolder {
        TextView  firstTextView;
        TextView secondTextView;
        TextView  thirdTextView;
        ImageView image;
        ImageView imageUpgrade;
        CheckBox  checkBox;
    }

    private static final int TYPE_HEADER = 0;
    private static final int TYPE_CARD =1;

    private Context mContext;
    private LayoutInflater mLayoutInflater;
    /**
     * Group is an enum, so the TreeMap orders keys by declaration order, and that order decides
     * which header comes first.
     */
    private TreeMap<Group, List<Card>> mCards;

    private boolean                 mEditMode      = false;
    /**
     * Keyed by card id, with true meaning checked; ids never recorded read as false.
     */
    private SparseBooleanArray      mCheckedItemIDs = new SparseBooleanArray();

    private DateFormat mDateFormat, mTimeFormat;

    public CardsAdapter(Context context) {
        mContext = context;
        mLayoutInflater = LayoutInflater.from(mContext);
        mDateFormat = android.text.format.DateFormat.getMediumDateFormat(mContext);
        mTimeFormat = android.text.format.DateFormat.getTimeFormat(mContext);
    }

    @Override
    public int getCount() {
        // Each group adds its card count plus one header, so an empty group still gives a header
        // row; groups of 2 and 3 cards give 7 rows, and a null map gives 0.
        int count = 0;
        if (mCards != null) {
            for (List<Card> value : mCards.values()) {
                count += value.size() + 1;
            }
        }
        return count;
    }

    @Override
    public Object getItem(final int position) {
        int offset = position;
        // Needs mCards set and non-empty and position below getCount, or the iterator runs out or
        // mCards is null.
        Iterator<Map.Entry<Group, List<Card>>> iterator = mCards.entrySet().iterator();
        Map.Entry<Group, List<Card>> entry = iterator.next();
        // Each group takes one header row followed by its cards
        while (offset > entry.getValue().size()) {
            // Skips a whole group, header included. With groups of 2 and 3 cards, position 4 gives
            // offset 4 > 2, so 3 is subtracted and offset 1 picks card 0 of the second group;
            // position 3 lands on offset 0, the second header; position 2 stays in the first group
            // as card 1.
            offset -= (entry.getValue().size() + 1);
            entry = iterator.next();
        }
        return (offset == 0) ? entry.getKey() : entry.getValue().get(offset - 1);
    }

    @Override
    public long getItemId(int position) {
        // The position itself is the id, so an id names a row slot, not a card, and changes when
        // the data changes.
        return position;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {

        // Recycling stays correct only because getItemViewType splits rows into two types, so a
        // reused view always has the layout this position needs.
        if (convertView == null) {
            if (getItemViewType(position) == TYPE_HEADER) {
                convertView = mLayoutInflater.inflate(R.layout.item_card_header, parent, false);
            } else {
                ViewHolder viewHolder;

                convertView = mLayoutInflater.inflate(R.layout.item_card, parent, false);
                viewHolder = new ViewHolder();
                viewHolder.checkBox = (CheckBox) convertView.findViewById(R.id.item_card_checkbox);
                viewHolder.image = (ImageView) convertView.findViewById(R.id.image);
                viewHolder.firstTextView = (TextView) convertView.findViewById(R.id.text_first_line);
                viewHolder.secondTextView = (TextView) convertView.findViewById(R.id.text_second_line);
                viewHolder.thirdTextView = (TextView) convertView.findViewById(R.id.text_third_line);
                viewHolder.imageUpgrade = (ImageView) convertView.findViewById(R.id.upgrade_details);
                
                // Both click targets go to this adapter, and onClick tells them apart by view id.
                viewHolder.checkBox.setOnClickListener(this);
                viewHolder.imageUpgrade.setOnClickListener(this);
                
                convertView.setTag(viewHolder);
            }
        }
        
        if (getItemViewType(position) == TYPE_HEADER) {
            Group statusGroup = (Group) getItem(position);
            TextView label = (TextView) convertView.findViewById(R.id.label);
            TextView cardsCount = (TextView) convertView.findViewById(R.id.cards_count);
            
            // Shows the number of cards in this group, e.g. "(3)".
            cardsCount.setText("(" + mCards.get(statusGroup).size() + ")");
            int textId;
            int drawableId;
            switch (statusGroup) {
            case PENDING:
                textId = R.string.status_pending;
                drawableId = R.drawable.ic_status_pending_selected;
                break;
            case PROCESSING:
                textId = R.string.status_processing;
                drawableId = R.drawable.ic_status_transcribing_selected;
                break;
            case ADDED:
                textId = R.string.status_added;
                drawableId = R.drawable.ic_status_added_selected;
                break;
            // Every group value not listed above gets the not-added label and icon.
            default: {
                textId = R.string.status_not_added;
                drawableId = R.drawable.ic_status_not_added_selected;
            }
            }
            label.setText(textId);
            label.setCompoundDrawablesWithIntrinsicBounds(
                    mContext.getResources().getDrawable(drawableId),
                    null,
                    null,
                    null);
            
        } else {
            
            Card card = (Card) getItem(position);
            String firstText = null;
            String secondText = null;
            String thirdText = null;
            final ViewHolder viewHolder = (ViewHolder) convertView.getTag();
            // Show placeholder image
            viewHolder.image.setImageResource(R.drawable.no_image);
            // Load card image asynchronously
            ImageLoaderAsyncTask imageLoaderTask = new ImageLoaderAsyncTask(mContext) {
    
                @Override
                protected int getRequestedWidth() {
                    // Uses a fixed layout width when one is set; MATCH_PARENT and WRAP_CONTENT are
                    // negative, so those fall back to 100.
                    return viewHolder.image.getLayoutParams().width > 0
                            ? viewHolder.image.getLayoutParams().width : 100;
                }
    
                @Override
                protected void onImageLoaded(Bitmap bitmap) {
                    // A recycled row keeps only the image of the last load started for it.
                    if (viewHolder.image.getTag() == this) {
                        viewHolder.image.setImageBitmap(bitmap);
                    }
                }
                
            };
            // The tag must be set before the load starts, so onImageLoaded can tell whether a
            // later bind of the same row has replaced this task.
            viewHolder.image.setTag(imageLoaderTask);
            imageLoaderTask.checkOrExecute(card.getFrontImageUri());
    
            switch (card.getStatus()) {
            case CALLBACK_MADE: {
                // The second and third lines come from the first organization flagged primary;
                // with no such organization, only the name shows.
                firstText = DataUtils.getNameString(card.getContactInfo().getName());
                List<Organization> organizations = card.getContactInfo().getOrganizations();
                if (organizations != null) {
                    for (Organization organization : organizations) {
                        if (organization.getIsPrimary()) {
                            secondText = organization.getName();
                            thirdText = organization.getTitle();
                            break;
                        }
                    }
                }
                break;
            }
            case PREPARING: {
                firstText = mContext.getString(R.string.card_preparing_title);
                secondText = mContext.getString(R.string.card_preparing_message);
                break;
            }
            case QUEUED: {
                firstText = mContext.getString(R.string.card_queued_title);
                secondText = mContext.getString(R.string.card_queued_message);
                break;
            }
                case QUEUED_LIMIT_REACHED: {
                    firstText = mContext.getString(R.string.card_queued_limit_reached_title);
                    secondText = mContext.getString(R.string.card_queued_limit_reached_message);
                    break;
                }
            case PROCESSING: {
                firstText = mContext.getString(R.string.card_transcribing_title);
                long estimatedCompletionDate = card.getEstimatedCompletionDate().getTime();
                // Integer division truncates, so 150000 ms left gives 2 minutes, and an estimate
                // already past gives zero or a negative count.
                long minutesLeft = (estimatedCompletionDate - System.currentTimeMillis()) / 60000;
                secondText = DataUtils.getEstimationString(mContext, minutesLeft);
                break;
            }
            case CALLBACK_MADE_NOT_PROCESSABLE: {
                firstText = mContext.getString(R.string.card_not_processable_title);
                secondText = mContext.getString(R.string.card_captured_date,
                        getDateTimeString(card.getCaptureDate()));
                break;
            }
            case CALLBACK_MADE_SOURCE_UNPROCESSABLE: {
                firstText = mContext.getString(R.string.card_not_added_salesforce_title);
                // A non-empty error message from the card takes the place of the capture time.
                if (!TextUtils.isEmpty(card.getErrorMessage())) {
                    secondText = card.getErrorMessage();
                } else {
                    secondText = mContext.getString(R.string.card_captured_date,
                            getDateTimeString(card.getCaptureDate()));
                }
                break;
            }
            default: {
                firstText = mContext.getString(R.string.card_not_added_title);
                secondText = mContext.getString(R.string.card_captured_date,
                        getDateTimeString(card.getCaptureDate()));
                break;
            }
            }
    
            
            
            viewHolder.firstTextView.setText(firstText);
            
            // A null or empty line is hidden, so a PREPARING row, which has no third text, shows
            // two lines.
            if (TextUtils.isEmpty(secondText)) {
                viewHolder.secondTextView.setVisibility(View.GONE);
            } else {
                viewHolder.secondTextView.setVisibility(View.VISIBLE);
                viewHolder.secondTextView.setText(secondText);
            }
    
            if (TextUtils.isEmpty(thirdText)) {
                viewHolder.thirdTextView.setVisibility(View.GONE);
            } else {
                viewHolder.thirdTextView.setVisibility(View.VISIBLE);
                viewHolder.thirdTextView.setText(thirdText);
            }
            
            // The upgrade icon shows only for cards held by the queue limit, and tapping it opens
            // the dialog in onClick.
            viewHolder.imageUpgrade.setVisibility(
                    TranscriptionStatus.QUEUED_LIMIT_REACHED.equals(card.getStatus()) ? View.VISIBLE : View.GONE
            );
            
            // Rows are recycled, so checkbox visibility and state are set again on every bind; the
            // tag gives onClick the card id.
            if (mEditMode) {
                viewHolder.checkBox.setVisibility(View.VISIBLE);
                viewHolder.checkBox.setTag(card.getId());
                viewHolder.checkBox.setChecked(mCheckedItemIDs.get(card.getId()));
            } else {
                viewHolder.checkBox.setVisibility(View.GONE);
            }
        }
        
        return convertView;
    }
    
    @Override
    public int getViewTypeCount() {
        // Must match the two TYPE_ constants, which fill the range 0 to count minus one.
        return 2;
    }

    @Override
    public int getItemViewType(int position) {
        // Each call walks the groups through getItem; getView calls it twice per row.
        return (getItem(position) instanceof Card) ? TYPE_CARD : TYPE_HEADER;
    }

    @Override
    public boolean isEnabled(int position) {
        // Header rows cannot be clicked or selected.
        return getItemViewType(position) == TYPE_CARD;
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.item_card_checkbox:
                // Stores the box's new state under the card id that getView put in the tag.
                mCheckedItemIDs.put((Integer)v.getTag(),((CheckBox)v).isChecked());
                break;
                
            case R.id.upgrade_details:
                new AlertDialog.Builder(mContext)
                .setIcon(R.drawable.ic_alert_gray)
                .setTitle(R.string.dialog_upgrade_required_title)
                .setView(LayoutInflater.from(mContext).inflate(R.layout.dialog_upgrade_required, null))
                .setPositiveButton(R.string.dialog_upgrade_required_button_positive, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Opens the pricing URL in whatever app handles a VIEW intent for it.
                        mContext.startActivity(new Intent(Intent.ACTION_VIEW,
                                Uri.parse(mContext.getString(R.string.url_pricing))));
                    }
                })
                .setNegativeButton(R.string.dialog_upgrade_required_button_negative, null)
                .show();
                break;
        }
    }
    
    public SparseBooleanArray getCheckedItemIDs() {
        return mCheckedItemIDs;
    }
    
    /**
     * Existing selections are kept, so ids checked before stay checked with the new data.
     */
    public void setCards(TreeMap<Group, List<Card>> cards) {
        mCards = cards;
    }

    public void setEditMode(boolean editMode) {
        mEditMode = editMode;
        if (!editMode) {
            // Leaving edit mode drops every selection; entering it keeps what is already there.
            mCheckedItemIDs.clear();
        }
    }
    
    public void selectAll() {
        if (mEditMode) {
            // Outside edit mode nothing is marked; header rows are skipped, and each step calls
            // getCount and getItem again.
            for (int i=0; i<getCount(); i++) {
                Object item = getItem(i);
                if (item instanceof Card) {
                    mCheckedItemIDs.put(((Card)item).getId(), true);
                }
            }
        }
    }

    public boolean isEditMode() {
        return mEditMode;
    }

    public TreeMap<Group, List<Card>> getCards() {
        return mCards;
    }

    protected String getDateTimeString(Date date) {
        // Joins the locale's medium date and time formats with ", ".
        return mDateFormat.format(date) + ", " + mTimeFormat.format(date);
    }
    
}
