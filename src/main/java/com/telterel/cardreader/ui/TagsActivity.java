/*
 * Shows the account's tags from the local database, lets the user add a tag, rename or delete tags
 * in an edit mode, and, in select mode, tick tags and hand their ids back to the caller.
 * updateTagsList rebuilds mTags from a database cursor, putting pending renames from mTagsToUpdate
 * in place of stored rows and leaving out tags in mTagsToDelete; the ContentObserver calls it on
 * each change to the tags URI while the activity is started. The adapter and TagTextChangeListener
 * fill those two maps as the user edits, and Done passes lists of their values to
 * ProcessTagsAsyncTask. Menu items depend on edit mode, select mode and the running tasks, so each
 * state change calls supportInvalidateOptionsMenu.
 */
package com.telterel.cardreader.ui;

import android.content.Intent;
import android.database.ContentObserver;
import android.database.Cursor;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.telterel.addressbook.api.entity.addressBook.Tag;
import com.telterel.cardreader.R;
import com.telterel.cardreader.data.TagDB;
import com.telterel.cardreader.db.CardReaderDatabase;
import com.telterel.cardreader.utils.AccountUtils;
import com.telterel.cardreader.utils.AddTagAsyncTask;
import com.telterel.cardreader.utils.ApplicationUtils;
import com.telterel.cardreader.utils.ProcessTagsAsyncTask;
import com.telterel.cardreader.utils.TagsAsyncTask;
import com.telterel.cardreader.utils.UIUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;

public class TagsActivity extends BaseActivity implements TextView.OnEditorActionListener
{
	/**
	 * Read in onCreate as a boolean flag, but finishWithResult also uses this key for the list of
	 * selected tag ids it returns.
	 */
	public static final String EXTRA_SELECT_MODE = "com.telterel.cardreader.EXTRA.tags.selectMode";
	/**
	 * Holds an ArrayList<String> of tag ids to show as ticked when the screen opens.
	 */
	public static final String EXTRA_CURRENT_TAGS = "com.telterel.cardreader.EXTRA.tags.currenttags";
	
	private CardReaderDatabase mDatabase;

	private List<TagDB> mTags;
	/**
	 * Pending renames keyed by local database id, so a reload during editing shows the edited
	 * object instead of the stored row.
	 */
	private HashMap<Integer, TagDB> mTagsToUpdate;
	/**
	 * Tags the user deleted in edit mode, keyed by local database id; updateTagsList leaves them
	 * out until the edits are processed or dropped.
	 */
	private HashMap<Integer, TagDB> mTagsToDelete;
	/**
	 * Non-null only while a refresh runs; refreshTags uses it to refuse a second refresh, and the
	 * menu shows the progress item for it.
	 */
	private TagsAsyncTask mRefreshAsyncTask;
	private ProcessTagsAsyncTask mProcessTagsAsyncTask;
	private TagsAdapter mAdapter;
	private boolean isSelectMode;
	/**
	 * Ids from getId(), not getDbId(), of the ticked tags; this list is what finishWithResult
	 * returns.
	 */
	private ArrayList<String> mSelectedTags;

	/**
	 * The no-argument Handler binds to the looper of the thread that constructs the activity, so
	 * onChange runs there and can touch the adapter.
	 */
	private ContentObserver mObserver = new ContentObserver(new Handler())
	{
		@Override
		public void onChange(boolean selfChange)
		{
			super.onChange(selfChange);
			updateTagsList();
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_tags);

		if (getIntent().hasExtra(EXTRA_CURRENT_TAGS))
		{
			mSelectedTags = (ArrayList<String>) getIntent().getSerializableExtra(EXTRA_CURRENT_TAGS);
		}
		else
		{
			mSelectedTags = new ArrayList<String>();
		}

		// Defaults to false, giving the plain manage-tags screen with no checkboxes and no
		// Done-selecting item.
		isSelectMode = getIntent().getBooleanExtra(EXTRA_SELECT_MODE, false);

		mDatabase = CardReaderDatabase.getInstance();
		mTags = new ArrayList<TagDB>();
		mTagsToUpdate = new HashMap<Integer, TagDB>();
		mTagsToDelete = new HashMap<Integer, TagDB>();

		((EditText) findViewById(R.id.new_tag_name)).setOnEditorActionListener(this);

		ListView listview = (ListView) findViewById(android.R.id.list);
		mAdapter = new TagsAdapter();
		listview.setAdapter(mAdapter);
	}

	@Override
	protected void onStart()
	{
		super.onStart();
		// Runs on every start, so the screen closes as soon as the account is missing, even after
		// coming back from another screen.
		if (AccountUtils.getFullContactAccount(this) == null)
		{
			// There is no account set up
			finish();
		}
		else
		{
			// Registered here and unregistered in onStop, so the observer only runs while the
			// activity is started; before the refresh, so its change is not missed.
			getContentResolver().registerContentObserver(CardReaderDatabase.TAGS_CONTENT_URI, true, mObserver);
			// Shows the stored rows at once instead of waiting for the refresh task to finish.
			updateTagsList();
			refreshTags();
		}
	}

	@Override
	protected void onStop()
	{
		super.onStop();
		getContentResolver().unregisterContentObserver(mObserver);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		getMenuInflater().inflate(R.menu.tags, menu);
		return true;
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu)
	{
		// Get MenuItems
		MenuItem refreshProgress = menu.findItem(R.id.action_refresh_progress);
		MenuItem doneItem = menu.findItem(R.id.action_done);
		MenuItem editItem = menu.findItem(R.id.action_edit);
		MenuItem doneSelectingItem = menu.findItem(R.id.action_done_selecting);

		// The default group is hidden both while editing and while a refresh runs.
		menu.setGroupVisible(R.id.actions_mode_default, !mAdapter.isEditMode() && mRefreshAsyncTask == null);

		refreshProgress.setVisible(mRefreshAsyncTask != null);
		doneSelectingItem.setVisible(isSelectMode && !mAdapter.isEditMode());
		editItem.setVisible(!mAdapter.isEditMode() && !isSelectMode);
		doneItem.setVisible(mAdapter.isEditMode());
		// mProcessTagsAsyncTask is never reset to null, so its status decides whether Done can be
		// pressed again.
		doneItem.setEnabled(mProcessTagsAsyncTask == null || mProcessTagsAsyncTask.getStatus() == AsyncTask.Status.FINISHED);

		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		boolean handled = true;

		switch (item.getItemId())
		{
		// With no break outside the if, Home in normal mode falls through into default and is
		// handled by the superclass.
		case android.R.id.home:
			if (mAdapter.isEditMode())
			{
				exitEditMode();
				break;
			}
		default:
			handled = super.onOptionsItemSelected(item);
			break;
		case R.id.action_edit:
			// Edit mode is entered only online, since its edits are sent when Done is pressed.
			if (ApplicationUtils.isNetworkAvailable(this))
			{
				mAdapter.setEditMode(true);
				mAdapter.notifyDataSetChanged();
				supportInvalidateOptionsMenu();
			}
			else
			{
				UIUtils.showInfoDialog(this, R.string.offline_edit_dialog_title, R.string.offline_edit_dialog_message);
			}
			break;
		case R.id.action_done:
			if (ApplicationUtils.isNetworkAvailable(this))
			{
				processTags();
			}
			else
			{
				UIUtils.showInfoDialog(this, R.string.offline_edit_dialog_title, R.string.offline_edit_dialog_message);
			}
			break;
		case R.id.action_refresh:
			refreshTags();
			break;
		case R.id.action_done_selecting:
			// Uploads any typed name first and finishes once the upload returns; with an empty
			// field it finishes at once.
			addNewTag(true);
			break;
		}

		return handled;
	}

	private void refreshTags()
	{
		if (mRefreshAsyncTask == null)
		{
			mRefreshAsyncTask = new TagsAsyncTask(this)
			{
				@Override
				protected void onPreExecute()
				{
					super.onPreExecute();
					supportInvalidateOptionsMenu();
				}

				@Override
				protected void onPostExecute(Void result)
				{
					super.onPostExecute(result);
					// Clearing the field lets the next refreshTags call start a task and hides the
					// progress item.
					mRefreshAsyncTask = null;
					supportInvalidateOptionsMenu();
				}
			};
			mRefreshAsyncTask.execute();
		}
	}

	/**
	 * Example: stored tags 1 "B", 2 "C", 3 "D", with id 2 in mTagsToDelete and id 3 renamed to "A"
	 * in mTagsToUpdate, gives the list "A", "B".
	 */
	private void updateTagsList()
	{
		mTags.clear();
		Cursor cursor = mDatabase.getTags();
		while (cursor.moveToNext())
		{
			TagDB tag = CardReaderDatabase.mapToTag(cursor);
			if (!mTagsToDelete.containsKey(tag.getDbId()))
			{
				if (mTagsToUpdate.containsKey(tag.getDbId()))
				{
					mTags.add(mTagsToUpdate.get(tag.getDbId()));
				}
				else
				{
					mTags.add(tag);
				}
			}
		}
		cursor.close();

		// String.compareTo is case-sensitive, so "Zed" sorts before "apple".
		sortTagsAlphabetically(mTags);

		// The adapter's override also resets the remembered focused row.
		mAdapter.notifyDataSetChanged();
	}

	@Override
	public void onBackPressed()
	{
		if (mAdapter.isEditMode())
		{
			exitEditMode();
		}
		else
		{
			super.onBackPressed();
		}
	}

	private void addNewTag(final boolean finish)
	{
		// Trimming makes a name of only spaces count as empty.
		String tagName = ((EditText) findViewById(R.id.new_tag_name)).getText().toString().trim();
		if (tagName.length() > 0)
		{
			if (ApplicationUtils.isNetworkAvailable(this))
			{
				// The field is cleared as soon as the task starts, not when the upload finishes.
				new AddTagAsyncTask(this)
				{
					@Override
					protected void onTagUploaded(List<Tag> tags)
					{
						// Only the first returned tag is stored and selected; a null list skips
						// both but still finishes when asked.
						if (tags != null)
						{
							mDatabase.addTag(tags.get(0));

							if(isSelectMode)
							{
								mSelectedTags.add(tags.get(0).getId());
							}
						}

						if (finish)
						{
							finishWithResult();
						}
					}
				}.execute(tagName);
				((EditText) findViewById(R.id.new_tag_name)).setText("");
			}
			else
			{
				UIUtils.showInfoDialog(this, R.string.offline_tag_dialog_title, R.string.offline_tag_dialog_message);
			}
		}
		else
		{
			// An empty name with finish set just returns the current selection.
			if (finish)
			{
				finishWithResult();

			}
		}
	}

	private void processTags()
	{
		mProcessTagsAsyncTask = new ProcessTagsAsyncTask(this)
		{
			@Override
			protected void onTagsProcessed(List<TagDB> tags)
			{
				// Called when processing ends; exitEditMode then clears both maps and starts a
				// refresh.
				exitEditMode();
			}

			@Override
			protected void onErrorUpdate(TagDB tag, Exception e)
			{
				Toast.makeText(TagsActivity.this, TagsActivity.this.getResources().getString(R.string.error_update_tag_dialog_message, "\"" + tag.getName() + "\""),
							   Toast.LENGTH_SHORT).show();
			}

			@Override
			protected void onErrorDelete(TagDB tag, Exception e)
			{
				Toast.makeText(TagsActivity.this, TagsActivity.this.getResources().getString(R.string.error_delete_tag_dialog_message, "\"" + tag.getName() + "\""),
							   Toast.LENGTH_SHORT).show();
			}
		};
		// Copies, as the user may go on editing the maps while the upload runs.
		mProcessTagsAsyncTask.execute(new ArrayList<TagDB>(mTagsToDelete.values()), new ArrayList<TagDB>(mTagsToUpdate.values()));
		// Disables Done while the task runs, via the status check in onPrepareOptionsMenu.
		supportInvalidateOptionsMenu();
	}

	/**
	 * Pending edits are dropped from both maps, but TagDB objects already renamed in mTags keep
	 * their new names until the list is next rebuilt.
	 */
	private void exitEditMode()
	{
		mAdapter.setEditMode(false);
		mTagsToUpdate.clear();
		mTagsToDelete.clear();
		mAdapter.notifyDataSetChanged();
		refreshTags();
		supportInvalidateOptionsMenu();
	}

	private void finishWithResult()
	{
		Intent data = new Intent();
		// The selected ids go back under the same key the caller used for select mode.
		data.putExtra(EXTRA_SELECT_MODE, mSelectedTags);
		setResult(RESULT_OK, data);
		finish();

	}

	@Override
	public boolean onEditorAction(TextView v, int actionId, KeyEvent event)
	{
		boolean handled = false;

		if (actionId == EditorInfo.IME_ACTION_DONE)
		{
			// The screen stays open; only the Done-selecting menu item finishes it.
			addNewTag(false);
			handled = true;
		}

		// Other IME actions return false so the system handles them.
		return handled;
	}

	private void sortTagsAlphabetically(List<TagDB> tags)
	{
		Collections.sort(tags, new Comparator<TagDB>()
		{
			@Override
			public int compare(TagDB lhs, TagDB rhs)
			{
				return lhs.getName().compareTo(rhs.getName());
			}
		});
	}

	/**
	 * Binds mTags to rows; mFocusedId holds the database id of the label that had focus, so a
	 * rebind can give it back, and any notifyDataSetChanged resets it.
	 */
	protected class TagsAdapter extends BaseAdapter implements View.OnClickListener
	{
		private boolean mEditMode = false;
		private int mFocusedId = -1;

		@Override
		public int getCount()
		{
			return mTags.size();
		}

		@Override
		public TagDB getItem(int position)
		{
			return mTags.get(position);
		}

		@Override
		public long getItemId(int position)
		{
			// Positions serve as ids, so an id does not follow a tag when the list is re-sorted.
			return position;
		}

		@Override
		public int getViewTypeCount()
		{
			return 1;
		}

		@Override
		public int getItemViewType(int position)
		{
			return 0;
		}

		@Override
		public View getView(final int position, View convertView, ViewGroup parent)
		{
			if (convertView == null)
			{
				convertView = getLayoutInflater().inflate(R.layout.item_tag, parent, false);
			}
			else
			{
				// The normal-mode branch disables the label and the edit-mode branch never
				// re-enables it, so such a row is inflated fresh for edit mode.
				if (!convertView.findViewById(R.id.tag_name).isEnabled() && mEditMode)
				{
					convertView = getLayoutInflater().inflate(R.layout.item_tag, parent, false);
				}
			}

			final TagDB tag = getItem(position);

			// The label's view tag holds its TagTextChangeListener once one is attached, not a
			// TagDB.
			EditText label = (EditText) convertView.findViewById(R.id.tag_name);

			// Check if we have the TextWatcher
			if (label.getTag() != null)
			{
				((TagTextChangeListener) label.getTag()).setTag(tag);
			}
			// The watcher was pointed at this tag first, so the afterTextChanged fired by setText
			// compares equal names and records no rename.
			label.setText(tag.getName());
			label.clearFocus();

			ImageView delete = (ImageView) convertView.findViewById(R.id.delete_tag);
			if (mEditMode)
			{
				delete.setVisibility(View.VISIBLE);
				delete.setTag(tag);
				delete.setOnClickListener(this);

				// Gives focus back to the row the user was typing in and puts the cursor at the
				// end.
				if (mFocusedId == tag.getDbId())
				{
					label.requestFocus();
					label.setSelection(label.length());
				}
				label.setOnFocusChangeListener(new View.OnFocusChangeListener()
				{
					@Override
					public void onFocusChange(View v, boolean hasFocus)
					{
						if (hasFocus)
						{
							mFocusedId = tag.getDbId();
						}
					}
				});

				// Only one watcher is added per EditText; later binds retarget it instead of
				// stacking more.
				if (label.getTag() == null)
				{
					TagTextChangeListener tagTextChangeListener = new TagTextChangeListener(tag);
					label.addTextChangedListener(tagTextChangeListener);
					label.setTag(tagTextChangeListener);                    // Save the TagTextChangeListener
				}
			}
			else
			{
				// Outside edit mode the label is shown as plain, disabled text.
				delete.setVisibility(View.GONE);
				label.setBackgroundResource(android.R.color.transparent);
				label.setEnabled(false);
			}

			if (isSelectMode)
			{
				CheckBox checkbox = (CheckBox) convertView.findViewById(R.id.checkbox_tag);
				checkbox.setVisibility(View.VISIBLE);
				checkbox.setOnClickListener(this);
				checkbox.setTag(tag);
				// Rows are recycled, so the checked state is set on every bind from mSelectedTags.
				checkbox.setChecked(mSelectedTags.contains(tag.getId()));
			}

			return convertView;
		}

		@Override
		public void notifyDataSetChanged()
		{
			// Any change to the data drops the remembered focus.
			mFocusedId = -1;
			super.notifyDataSetChanged();
		}

		public boolean isEditMode()
		{
			return mEditMode;
		}

		public void setEditMode(boolean editMode)
		{
			mEditMode = editMode;
		}

		@Override
		public void onClick(View v)
		{
			switch (v.getId())
			{
			// The tag is marked, queued in mTagsToDelete and taken out of mTags at once, so it
			// vanishes before Done sends anything.
			case R.id.delete_tag:
				TagDB tagToDelete = (TagDB) v.getTag();
				tagToDelete.setDeleted(true);
				mTagsToDelete.put(tagToDelete.getDbId(), tagToDelete);
				mTags.remove(tagToDelete);
				notifyDataSetChanged();
				break;
			case R.id.checkbox_tag:
				final TagDB tag = (TagDB) v.getTag();
				if (((CheckBox) v).isChecked())
				{
					mSelectedTags.add(tag.getId());
				}
				else
				{
					// List.remove(Object) takes out the first equal id only.
					mSelectedTags.remove(tag.getId());
				}
				break;
			}
		}
	}

	/**
	 * One watcher per label; it renames the bound TagDB in place and queues it in mTagsToUpdate
	 * under its database id, so further edits overwrite the same entry.
	 */
	protected class TagTextChangeListener implements TextWatcher
	{
		private TagDB mTag;

		public TagTextChangeListener(TagDB tag)
		{
			mTag = tag;
		}

		@Override
		public void beforeTextChanged(CharSequence s, int start, int count, int after)
		{

		}

		@Override
		public void onTextChanged(CharSequence s, int start, int before, int count)
		{

		}

		@Override
		public void afterTextChanged(Editable s)
		{
			// Text equal to the current name, as when a row is rebound, is not counted as an edit.
			if (!mTag.getName().equals(s.toString()))
			{
				mTag.setName(s.toString());
				mTag.setUpdated(true);
				mTagsToUpdate.put(mTag.getDbId(), mTag);
			}
		}

		public TagDB getTag()
		{
			return mTag;
		}

		/**
		 * Called when a recycled row is bound to another tag, so later typing renames that tag.
		 */
		public void setTag(TagDB tag)
		{
			mTag = tag;
		}
	}
}
