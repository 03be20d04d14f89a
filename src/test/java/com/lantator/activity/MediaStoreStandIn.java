package com.lantator.activity;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.provider.MediaStore;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.robolectric.Robolectric;

/**
 * The device's MediaStore (authority "media") for tests: rows of images and videos kept in memory, each with its
 * file (_data) in the app's cache, read back through query and openFile as the camera and gallery leave them.
 */
public class MediaStoreStandIn extends ContentProvider {
    private static final String[] COLUMNS = {MediaStore.MediaColumns._ID, MediaStore.MediaColumns.DATA,
            MediaStore.MediaColumns.MIME_TYPE, MediaStore.Images.ImageColumns.ORIENTATION};
    private final List<ContentValues> rows = new ArrayList<>();

    public static MediaStoreStandIn install() {
        return Robolectric.setupContentProvider(MediaStoreStandIn.class, MediaStore.AUTHORITY);
    }

    /** A photo (a colour gradient) as the gallery has it: its row and its JPEG file. */
    public Uri addPhoto(int width, int height) throws IOException {
        ContentValues v = new ContentValues();
        v.put(MediaStore.MediaColumns.MIME_TYPE, "image/jpeg");
        Uri uri = insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, v);
        writePhoto(uri, width, height);
        return uri;
    }

    /** Writes the JPEG of a photo into the file of its row, as the camera does. */
    public void writePhoto(Uri uri, int width, int height) throws IOException {
        Bitmap b = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        for (int x = 0; x < width; x++) {
            for (int y = 0; y < height; y++) {
                b.setPixel(x, y, Color.rgb(255 * x / width, 255 * y / height, 120));
            }
        }
        try (FileOutputStream out = new FileOutputStream(path(uri))) {
            b.compress(Bitmap.CompressFormat.JPEG, 95, out);
        }
    }

    /** A recorded video: its row and its file. */
    public Uri addVideo(byte[] data) throws IOException {
        ContentValues v = new ContentValues();
        v.put(MediaStore.MediaColumns.MIME_TYPE, "video/3gpp");
        Uri uri = insert(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, v);
        try (FileOutputStream out = new FileOutputStream(path(uri))) {
            out.write(data);
        }
        return uri;
    }

    public String path(Uri uri) {
        return row(uri).getAsString(MediaStore.MediaColumns.DATA);
    }

    private ContentValues row(Uri uri) {
        for (ContentValues r : rows) {
            if (matches(r, uri)) {
                return r;
            }
        }
        return null;
    }

    private static String kind(Uri uri) {
        return uri.getPathSegments().size() > 1 ? uri.getPathSegments().get(1) : "";
    }

    private static boolean matches(ContentValues r, Uri uri) {
        List<String> p = uri.getPathSegments();
        String last = p.get(p.size() - 1);
        return r.getAsString("kind").equals(kind(uri)) && (!last.matches("\\d+") || r.getAsString(MediaStore.MediaColumns._ID).equals(last));
    }

    @Override
    public boolean onCreate() {
        return true;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        ContentValues r = new ContentValues(values);
        long id = rows.size() + 1;
        r.put(MediaStore.MediaColumns._ID, id);
        r.put("kind", kind(uri));
        if (!r.containsKey(MediaStore.MediaColumns.DATA)) {
            r.put(MediaStore.MediaColumns.DATA, new File(getContext().getCacheDir(), "media" + id).getPath());
        }
        rows.add(r);
        return ContentUris.withAppendedId(uri, id);
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sortOrder) {
        String[] columns = projection == null ? COLUMNS : projection;
        MatrixCursor c = new MatrixCursor(columns);
        List<ContentValues> found = new ArrayList<>();
        for (ContentValues r : rows) {
            if (matches(r, uri)) {
                found.add(r);
            }
        }
        if (sortOrder != null && sortOrder.toUpperCase().endsWith("DESC")) {
            Collections.reverse(found);
        }
        for (ContentValues r : found) {
            Object[] values = new Object[columns.length];
            for (int i = 0; i < columns.length; i++) {
                values[i] = r.get(columns[i]);
            }
            c.addRow(values);
        }
        return c;
    }

    @Override
    public String getType(Uri uri) {
        ContentValues r = row(uri);
        return r == null ? null : r.getAsString(MediaStore.MediaColumns.MIME_TYPE);
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] args) {
        ContentValues r = row(uri);
        if (r != null) {
            r.putAll(values);
        }
        return r == null ? 0 : 1;
    }

    @Override
    public int delete(Uri uri, String selection, String[] args) {
        ContentValues r = row(uri);
        return r != null && rows.remove(r) ? 1 : 0;
    }

    @Override
    public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        ContentValues r = row(uri);
        if (r == null) {
            throw new FileNotFoundException(uri.toString());
        }
        return ParcelFileDescriptor.open(new File(r.getAsString(MediaStore.MediaColumns.DATA)), ParcelFileDescriptor.MODE_READ_ONLY);
    }
}
