/*
 * Lets the user browse external storage from its root and returns the absolute path of the tapped
 * file as the "file_path" extra with RESULT_OK. refresh lists the current directory m_dir, folders
 * before files and each group sorted. Tapping a folder makes it current and refreshes the list.
 * Back climbs one level at a time and, at the root, leaves the activity as usual.
 */
package com.dornevel.app;

import android.app.Activity;
import android.app.ListActivity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Environment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

//--------选择铃声文件--------
public class FilePickerActivity extends ListActivity {
	private File m_root;
	private File m_dir;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The empty view is added to the list's parent because setEmptyView only switches
		// visibility between the list and a view that is already in the layout.
		View empty = getLayoutInflater().inflate(R.layout.file_picker_empty_view, null);
		((ViewGroup)getListView().getParent()).addView(empty);
		getListView().setEmptyView(empty);
		m_root = Environment.getExternalStorageDirectory();
		m_dir = m_root;
		refresh();
	}

	private void refresh() {
		List<File> folders = new ArrayList<File>();
		List<File> files = new ArrayList<File>();
		// listFiles gives null when m_dir cannot be listed. The list then stays empty and the
		// empty view shows.
		File[] all = m_dir.listFiles();
		if(all != null){
			for(File f : all){
				if(f.isDirectory())
					folders.add(f);
				else
					files.add(f);
			}
		}
		// Files compare by pathname, and all entries share one parent, so the order follows the
		// names.
		Collections.sort(folders);
		Collections.sort(files);
		// Files are appended after the folders, so folders come first.
		folders.addAll(files);
		setListAdapter(new FileAdapter(this, folders));
	}

	@Override
	protected void onListItemClick(ListView l, View v, int position, long id) {
		File f = (File)l.getItemAtPosition(position);
		if(f.isDirectory()){
			m_dir = f;
			refresh();
		}else{
			setResult(Activity.RESULT_OK, new Intent().putExtra("file_path", f.getAbsolutePath()));
			finish();
		}
	}

	@Override
	public void onBackPressed() {
		// Compared by path. m_dir only moves into listed subfolders or up to a parent, so repeated
		// back presses lead back to m_root.
		if(!m_dir.equals(m_root)){
			m_dir = m_dir.getParentFile();
			refresh();
		}else{
			super.onBackPressed();
		}
	}

	private class FileAdapter extends ArrayAdapter<File> {
		FileAdapter(Context context, List<File> files) {
			super(context, R.layout.file_picker_list_item, files);
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// A row view is inflated only when no old one is offered for reuse.
			if(convertView == null)
				convertView = LayoutInflater.from(getContext()).inflate(R.layout.file_picker_list_item, parent, false);
			File f = getItem(position);
			((ImageView)convertView.findViewById(R.id.file_picker_image)).setImageResource(
					f.isDirectory() ? R.drawable.folder : R.drawable.file);
			((TextView)convertView.findViewById(R.id.file_picker_text)).setText(f.getName());
			return convertView;
		}
	}
}
