// Stand-in for filestack-android's picker activity FsActivity (not served): lets the user choose a
// local file with the system's content picker and returns it as a "device" Selection in
// FsConstants.EXTRA_SELECTION_LIST (RESULT_CANCELED when nothing was chosen).
package com.filestack.android;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.provider.OpenableColumns;

import java.util.ArrayList;

/**
 * Skips the library's own picker screen and opens the system content picker at once, handing back
 * the one chosen local file as a single "device" selection.
 */
public class FsActivity extends Activity {
    private static final int PICK = 1;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (savedInstanceState == null) {
            String[] types = getIntent().getStringArrayExtra(FsConstants.EXTRA_MIME_TYPES);
            Intent pick = new Intent(Intent.ACTION_GET_CONTENT).addCategory(Intent.CATEGORY_OPENABLE)
                    .setType(types != null && types.length > 0 ? types[0] : "*/*");
            startActivityForResult(pick, PICK);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        Uri uri = data == null ? null : data.getData();
        if (requestCode != PICK || resultCode != RESULT_OK || uri == null) {
            setResult(RESULT_CANCELED);
            finish();
            return;
        }
        String name = uri.getLastPathSegment();
        int size = -1;
        try (Cursor c = getContentResolver().query(uri, null, null, null, null)) {
            if (c != null && c.moveToFirst()) {
                int nameColumn = c.getColumnIndex(OpenableColumns.DISPLAY_NAME);
                int sizeColumn = c.getColumnIndex(OpenableColumns.SIZE);
                if (nameColumn >= 0 && !c.isNull(nameColumn)) name = c.getString(nameColumn);
                if (sizeColumn >= 0 && !c.isNull(sizeColumn)) size = (int) c.getLong(sizeColumn);
            }
        }
        ArrayList<Selection> selections = new ArrayList<>();
        selections.add(new Selection("device", null, uri, size, name, getContentResolver().getType(uri)));
        setResult(RESULT_OK, new Intent().putExtra(FsConstants.EXTRA_SELECTION_LIST, selections));
        finish();
    }
}
