package com.misaria.chappy;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.provider.MediaStore;

import java.util.ArrayList;
import java.util.List;

/**
 * The device's media store as an app that targets SDK 27 sees it: rows may carry their file path
 * (_data). Robolectric's own media store refuses that, as Android does only for newer targets.
 */
public class LegacyMediaStore extends ContentProvider {
    private final List<ContentValues> rows = new ArrayList<>();

    @Override
    public boolean onCreate() {
        return true;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        rows.add(new ContentValues(values));
        return ContentUris.withAppendedId(uri, rows.size());
    }

    /**
     * One row's columns for its own URI; otherwise the ids of the rows with the file path given as
     * the selection's argument, or in the bucket named by the selection.
     */
    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
        String last = uri.getLastPathSegment();
        if (last != null && last.matches("[0-9]+")) {
            ContentValues row = rows.get(Integer.parseInt(last) - 1);
            MatrixCursor one = new MatrixCursor(projection);
            Object[] values = new Object[projection.length];
            for (int i = 0; i < projection.length; i++) {
                values[i] = row.get(projection[i]);
            }
            one.addRow(values);
            return one;
        }
        MatrixCursor cursor = new MatrixCursor(new String[]{MediaStore.Images.Media._ID});
        String bucket = selection == null ? null : selection.replaceAll("[^0-9]", "");
        for (int i = 0; i < rows.size(); i++) {
            if (args != null ? args[0].equals(rows.get(i).getAsString(MediaStore.Images.Media.DATA))
                    : bucket == null || bucket.equals(rows.get(i).getAsString(MediaStore.Images.ImageColumns.BUCKET_ID))) {
                cursor.addRow(new Object[]{i + 1});
            }
        }
        return cursor;
    }

    @Override
    public String getType(Uri uri) {
        return "image/*";
    }

    @Override
    public int delete(Uri uri, String selection, String[] args) {
        return 0;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] args) {
        return 0;
    }
}
