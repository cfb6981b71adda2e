/*
 * Lists the website keywords stored for one profile, given by the "profile_id" extra. A tap opens
 * the keyword editor for that row, the menu opens it to add a keyword, and a long-press
 * multi-selection can delete several rows at once. onResume queries the list again each time, so
 * changes made in the editor show on return. During the selection mode the listener keeps two sets
 * side by side: database row ids used for deleting, and list positions that the adapter reads to
 * highlight rows. Both sets exist only between the creation and the destruction of the action
 * mode.
 */
package com.pelmenix.parentcontrol;

import android.app.AlertDialog;
import android.app.ListActivity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.view.ActionMode;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CursorAdapter;
import android.widget.ListView;
import android.widget.SimpleCursorAdapter;
import android.widget.TextView;

import java.util.HashSet;

public class BrowserWhiteListActivity extends ListActivity{

	private Context mContext;
	/**
	 * Profile id taken from the "profile_id" extra; every query, add and edit on this screen is
	 * scoped to it.
	 */
	private String mThemeId;
    /**
     * Checked list positions, shared with the inner listener, which creates and clears the set;
     * while it is null, getView highlights nothing.
     */
    private HashSet<Integer> mSelectedListItems = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_list);
		// The application context is used for all database calls and for building the list
		// adapter.
		mContext = getApplicationContext();
		mThemeId = getIntent().getStringExtra("profile_id");
		ListView listView = getListView();
		listView.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE_MODAL);
		listView.setMultiChoiceModeListener(new MultiChoiceModeListener());
	}
	
	
	@Override
	protected void onResume() {
		super.onResume();
		Cursor websiteCursor = BrowserWhiteListHelper.getAllWebsites(mContext, mThemeId);
		String[] from = { BrowserWhiteListHelper.Columns.WEBSITE_KEYWORD };
		int[] to = { R.id.website_keyword };

		WebsiteListAdapter adapter = new WebsiteListAdapter(mContext, R.layout.row_website_keyword, websiteCursor, from, to,
				CursorAdapter.FLAG_REGISTER_CONTENT_OBSERVER);
		// The cursor of the adapter replaced here is closed.
		if (getListAdapter() != null) {
			((WebsiteListAdapter) getListAdapter()).getCursor().close();
		}
		// A new adapter is installed on every resume; its cursor belongs to the adapter until the
		// next resume closes it or the delete path swaps it.
		setListAdapter(adapter);
		
	}


	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.menu_browser_whitelist, menu);
		return true;
	}


	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean handled = false;
		switch (item.getItemId()) {
			case R.id.menu_add:
				Intent addIntent = new Intent();
				// Unlike onListItemClick below, this intent carries no "_id" or "website_keyword"
				// extra, only the profile id.
				addIntent.setClassName(getApplicationContext(), "com.pelmenix.parentcontrol.WebsiteKeywordEditorActivity");
				addIntent.putExtra("profile_id", mThemeId);
				startActivity(addIntent);
				handled = true;
				break;
			default:
				handled = super.onOptionsItemSelected(item);
				break;
		}
		return handled;
	}


	@Override
	public void onListItemClick(ListView l, View v, int position, long id) {
		// The adapter's cursor has the same order as the list, so moving it to the clicked
		// position reads that row's id and keyword for the editor.
		Cursor website = ((SimpleCursorAdapter)l.getAdapter()).getCursor();
		website.moveToPosition(position);
		int _id = website.getInt(website.getColumnIndex(BrowserWhiteListHelper.Columns._ID));
		String websiteKeyword = website.getString(website.getColumnIndex(BrowserWhiteListHelper.Columns.WEBSITE_KEYWORD));
		Intent intent = new Intent();
		intent.setClassName(getApplicationContext(), "com.pelmenix.parentcontrol.WebsiteKeywordEditorActivity");
		intent.putExtra("profile_id", mThemeId);
		intent.putExtra("_id", _id);
		intent.putExtra("website_keyword", websiteKeyword);
		startActivity(intent);
	}
	
	private class WebsiteListAdapter extends SimpleCursorAdapter {

        public WebsiteListAdapter(Context context, int layout, Cursor c, String[] from, int[] to, int flags) {
            super(context, layout, c, from, to, flags);
        }
	
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			View v = super.getView(position, convertView, parent);
			if (v != null) {
				// Highlight rows selected in the multi-choice action mode
				if (mSelectedListItems != null && mSelectedListItems.contains(position)) {
					v.setBackgroundResource(R.drawable.list_pressed_holo_light);
				} else {
					// Rows are recycled, so the background is reset to none explicitly; otherwise
					// a reused view that was highlighted would stay highlighted.
					v.setBackgroundResource(0);
				}
			}
			return v;
		}
	}

    private class MultiChoiceModeListener implements ListView.MultiChoiceModeListener {

        /**
         * Inflated once and reused by later action modes, because onCreateActionMode only inflates
         * it while it is null.
         */
        private View mMultiSelectActionBarView;
        private TextView mSelectedConvCount;
        /**
         * Database ids of the checked rows, handed to deleteSelectedItems; kept apart from
         * mSelectedListItems because list positions are not row ids.
         */
        private HashSet<Integer> mSelectedWebsites = null;

        @Override
        public boolean onCreateActionMode(ActionMode mode, Menu menu) {
            MenuInflater inflater = getMenuInflater();
            // Both sets are created anew each time a selection mode starts, so nothing carries
            // over from an earlier selection.
            mSelectedListItems = new HashSet<Integer>();
            mSelectedWebsites = new HashSet<Integer>();
            inflater.inflate(R.menu.menu_multiselect, menu);
            if (mMultiSelectActionBarView == null) {
                mMultiSelectActionBarView = LayoutInflater.from(BrowserWhiteListActivity.this)
                        .inflate(R.layout.multiselect_action_bar, null);
                mSelectedConvCount = (TextView)mMultiSelectActionBarView
                        .findViewById(R.id.selected_conv_count);
            }
            mode.setCustomView(mMultiSelectActionBarView);
            ((TextView) mMultiSelectActionBarView.findViewById(R.id.title))
                    .setText(R.string.select_items);
            return true;
        }

        @Override
        public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
            // onCreateActionMode has already filled mMultiSelectActionBarView, so this branch runs
            // only if the field is still null; the view it inflates is not stored in the field.
            if (mMultiSelectActionBarView == null) {
                ViewGroup v = (ViewGroup)LayoutInflater.from(BrowserWhiteListActivity.this)
                        .inflate(R.layout.multiselect_action_bar, null);
                mode.setCustomView(v);
                mSelectedConvCount = (TextView)v
                        .findViewById(R.id.selected_conv_count);
            }
            return true;
        }

        @Override
        public boolean onActionItemClicked(final ActionMode mode, MenuItem item) {
            switch (item.getItemId()) {
                case R.id.delete:
                    // With nothing selected, delete does nothing and the action mode stays open.
                    if (mSelectedWebsites.size() > 0) {
                        new AlertDialog.Builder(BrowserWhiteListActivity.this)
                                .setTitle(R.string.delete)
                                .setMessage(R.string.delete_selected_items)
                                .setIconAttribute(android.R.attr.alertDialogIcon)
                                .setPositiveButton(R.string.ok,
                                        new DialogInterface.OnClickListener() {
                                            public void onClick(DialogInterface dialog,
                                                                int whichButton) {
                                                // The rows are deleted, the list is queried again
                                                // and the mode is finished, in that order: finishing
                                                // the mode sets mSelectedWebsites to null, so it has
                                                // to come after the delete.
                                                BrowserWhiteListHelper.deleteSelectedItems(mContext, mSelectedWebsites);
                                                Cursor newCursor = BrowserWhiteListHelper.getAllWebsites(mContext, mThemeId);
                                                WebsiteListAdapter adapter = (WebsiteListAdapter) getListAdapter();
                                                // changeCursor closes the adapter's previous cursor
                                                // and shows the fresh query.
                                                adapter.changeCursor(newCursor);
                                                mode.finish();
                                            }
                                        }
                                ).setNegativeButton(R.string.cancel,
                                        new DialogInterface.OnClickListener() {
                                            public void onClick(DialogInterface dialog,
                                                                int whichButton) {
                                                mode.finish();
                                            }
                                        }
                                ).show();
                    }
                    break;
            }
            return true;
        }

        @Override
        public void onDestroyActionMode(ActionMode mode) {
            mSelectedWebsites = null;
            mSelectedListItems = null;
        }

        @Override
        public void onItemCheckedStateChanged(ActionMode mode, int position, long id,
                                              boolean checked) {
            ListView listView = getListView();
            // The count in the action bar comes from the ListView's own checked count, not from
            // the sets.
            int checkedMessageCount = listView.getCheckedItemCount();
            mSelectedConvCount.setText(Integer.toString(checkedMessageCount));
            WebsiteListAdapter adapter = (WebsiteListAdapter) getListAdapter();
            Cursor websiteCur = adapter.getCursor();
            websiteCur.moveToPosition(position);
            int websiteId = websiteCur.getInt(websiteCur.getColumnIndex(BrowserWhiteListHelper.Columns._ID));
            if (checked) {
                mSelectedWebsites.add(websiteId);
                mSelectedListItems.add(position);
            } else {
                // HashSet has no remove(int), so both int arguments are boxed and removed by value
                // rather than by index.
                mSelectedWebsites.remove(websiteId);
                mSelectedListItems.remove(position);
            }
            // Redraws the rows so that getView applies or clears the highlight for the changed
            // position.
            adapter.notifyDataSetChanged();
        }

    }

	
		
}
