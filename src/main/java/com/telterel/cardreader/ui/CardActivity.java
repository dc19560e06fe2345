/*
 * Abstract base for screens that show a single card: its image, one row per defined field, and its
 * tags. A subclass sets mCard before calling addFieldViews or showTags and chooses editability by
 * overriding isFieldEditable, which returns false here. addFieldViews picks a FieldHolder by field
 * type, fills it from the card's name-to-value map and keeps it in mFieldHolders for lookup by
 * name. Tags are resolved from their ids through the database and shown as inflated rows.
 */
package com.telterel.cardreader.ui;

import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.telterel.cardreader.ImageLoaderAsyncTask;
import com.telterel.cardreader.R;
import com.telterel.cardreader.data.Card;
import com.telterel.cardreader.data.Field;
import com.telterel.cardreader.data.TagDB;
import com.telterel.cardreader.db.CardReaderDatabase;
import com.telterel.cardreader.ui.widget.BooleanFieldHolder;
import com.telterel.cardreader.ui.widget.DateTimeFieldHolder;
import com.telterel.cardreader.ui.widget.FieldHolder;
import com.telterel.cardreader.ui.widget.PickListFieldHolder;
import com.telterel.cardreader.ui.widget.TextFieldHolder;
import com.telterel.cardreader.utils.UIUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public abstract class CardActivity extends BaseActivity {

    private static final String TAG = CardActivity.class.getSimpleName();

    public static final String EXTRA_CARD_ID = "com.telterel.cardreader.EXTRA.card.id";

    protected CardReaderDatabase mDatabase;
    protected Card mCard;

    /**
     * Filled by addFieldViews in field order; a second call appends more holders, and
     * getFieldHolder then returns the first one with a matching name.
     */
    protected List<FieldHolder> mFieldHolders = new ArrayList<FieldHolder>();

    /**
     * Affects only the section header wording: lead-field text when true, contact-field text when
     * false.
     */
    protected boolean mUseLeads = true;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        mDatabase = CardReaderDatabase.getInstance();
    }

    /**
     * A null Uri shows the placeholder. Otherwise the view is cleared and loading waits for the
     * pre-draw pass, because ImageLoaderAsyncTask uses the measured width as the requested width
     * and that is 0 before measuring.
     */
    protected void setImageUri(final ImageView imageView, final Uri imageUri) {
        if (imageUri == null) {
            imageView.setImageResource(R.drawable.no_image);
        } else {
            imageView.setImageBitmap(null);
            // Load the image once the view has been measured
            imageView.getViewTreeObserver().addOnPreDrawListener(
                    new ViewTreeObserver.OnPreDrawListener() {
                        @Override
                        public boolean onPreDraw() {
                            // The listener removes itself so the load starts once and not on every
                            // frame.
                            imageView.getViewTreeObserver().removeOnPreDrawListener(this);

                            ImageLoaderAsyncTask task = new ImageLoaderAsyncTask(CardActivity.this) {
                                @Override
                                protected int getRequestedWidth() {
                                    return imageView.getMeasuredWidth();
                                }

                                @Override
                                protected void onImageLoaded(Bitmap bitmap) {
                                    imageView.setImageBitmap(bitmap);
                                }
                            };
                            task.checkOrExecute(imageUri);
                            // Returning true lets the current draw pass go ahead.
                            return true;
                        }
                    }
            );
        }
    }

    protected void addFieldViews(ViewGroup container) {
        Map<String, String> cardFields = mCard.getCardFields();
        // With no field map the whole container is hidden and no holders are created.
        if (cardFields != null) {
            if (mUseLeads) {
                UIUtils.setText(findViewById(R.id.salesforce_fields_header), getResources().getString(R.string.card_section_salesforce_lead_fields));
            } else {
                UIUtils.setText(findViewById(R.id.salesforce_fields_header), getResources().getString(R.string.card_section_salesforce_contact_fields));
            }

            for (Field field : mCard.getFields()) {
                FieldHolder fieldHolder = createFieldHolder(field, container);

                // createFieldHolder here never returns null, since unknown types fall back to
                // text; this branch is reached only through a subclass override.
                if (fieldHolder == null) {
                    Log.e(TAG, "Unknown field type: " + field.getType());
                } else {
                    // A field that has no entry in the map gets a null value.
                    String fieldValue = cardFields.get(field.getName());

                    fieldHolder.setField(field);
                    fieldHolder.setValue(fieldValue);
                    container.addView(fieldHolder.getView());

                    mFieldHolders.add(fieldHolder);
                }
            }
        } else {
            container.setVisibility(View.GONE);
        }
    }

    /**
     * Returns the holder of the field with this name, or null when no row shows that field.
     */
    public FieldHolder getFieldHolder(String name) {
        for (FieldHolder fieldHolder : mFieldHolders) {
            // The name is the receiver of equals, so a null name throws; a holder whose field has
            // a null name simply does not match.
            if (name.equals(fieldHolder.getField().getName())) {
                return fieldHolder;
            }
        }
        return null;
    }

    /**
     * Maps the type to a holder: boolean, picklist, and date or datetime (which share the
     * date-time holder); any other type, including null, gets a text holder. For example, a
     * non-editable "datetime" field gets DateTimeFieldHolder.newViewer.
     */
    protected FieldHolder createFieldHolder(Field field, ViewGroup parent){
        String type = field.getType();
        boolean editable = isFieldEditable(field);
         return "boolean".equals(type) ? (editable ?
                        BooleanFieldHolder.newEditor(CardActivity.this, parent) : BooleanFieldHolder.newViewer(CardActivity.this, parent)
                ) : "picklist".equals(type) ? (editable ?
                    PickListFieldHolder.newEditor(CardActivity.this, parent) : PickListFieldHolder.newViewer(CardActivity.this, parent)
                ) : "date".equals(type) || "datetime".equals(type) ? (editable ?
                    DateTimeFieldHolder.newEditor(CardActivity.this, parent) : DateTimeFieldHolder.newViewer(CardActivity.this, parent)
                ) : editable ? TextFieldHolder.newEditor(CardActivity.this, parent) : TextFieldHolder.newViewer(CardActivity.this, parent);
    }

    /**
     * Default is read-only, so every row built by this class is a viewer unless a subclass
     * overrides this.
     */
    protected boolean isFieldEditable(Field field) {
        return false;
    }

    /**
     * Returns the ids of the tags found, in cursor order, and shows their names. It returns null
     * and clears the tag container when the card or its tag id list is missing. The cursor is
     * closed after reading.
     */
    protected ArrayList<String> showTags() {
        ArrayList<String> tagIds = null;
        if (mCard != null && mCard.getTagsUUIds() != null) {
            Cursor cursor = mDatabase.getTags(mCard.getTagsUUIds());
            ArrayList<String> tagNames = new ArrayList<String>();
            tagIds = new ArrayList<String>();
            while (cursor.moveToNext()) {
                TagDB tag = CardReaderDatabase.mapToTag(cursor);
                tagNames.add(tag.getName());
                tagIds.add(tag.getId());
            }
            cursor.close();
            showTags(tagNames);
        } else {
            LinearLayout tagsHolder = (LinearLayout) findViewById(R.id.container_fullcontact_tags);
            tagsHolder.removeAllViews();
        }
        return tagIds;
    }

    /**
     * Always clears existing tag rows first, so repeated calls replace the rows instead of adding
     * to them; a null list leaves the container empty.
     */
    protected void showTags(ArrayList<String> tags) {
        LinearLayout tagsHolder = (LinearLayout) findViewById(R.id.container_fullcontact_tags);
        tagsHolder.removeAllViews();
        if (tags != null) {
            for (String tag : tags) {
                View view = getLayoutInflater().inflate(R.layout.item_tag_value, null);
                TextView tagName = (TextView) view.findViewById(R.id.tag_name);
                tagName.setText(tag);
                tagsHolder.addView(view);
            }
        }
    }
}
