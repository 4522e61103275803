/*
 * Serves files from a "shared-exports" folder in the app cache to other apps as read-only content.
 * Every entry point passes the Uri through file(), which checks it and resolves it to a regular
 * file inside that folder, or fails with FileNotFoundException. openFile opens that file
 * read-only, query reports its display name and size, and getType picks a MIME type from the
 * extension. Insert, update and delete always throw.
 */
package eg.factory.income;

import android.content.ContentProvider;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.provider.OpenableColumns;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.List;

public final class ExportProvider extends ContentProvider {
    public static final String AUTHORITY = "eg.factory.income.exports";

    @Override public boolean onCreate() { return true; }

    @Override
    public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        // Only the exact mode "r" is accepted, so "w", "rw" or "rwt" are refused before any file
        // is resolved.
        if (!"r".equals(mode)) throw new FileNotFoundException("Read only");
        return ParcelFileDescriptor.open(file(uri), ParcelFileDescriptor.MODE_READ_ONLY);
    }

    @Override
    public String getType(Uri uri) {
        String n = uri.getLastPathSegment();
        // The suffix match is case-sensitive, so "Report.PDF" falls through to
        // application/octet-stream.
        if (n != null && n.endsWith(".pdf")) return "application/pdf";
        if (n != null && n.endsWith(".xlsx"))
            return "application/vnd.openxmlformats-officedocument.spreadsheetml.sheet";
        if (n != null && n.endsWith(".zip")) return "application/zip";
        return "application/octet-stream";
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sort) {
        try {
            File file = file(uri);
            // A null projection gets the two standard openable columns; any other requested column
            // is left null in the single row.
            String[] names = projection != null ? projection
                    : new String[]{OpenableColumns.DISPLAY_NAME, OpenableColumns.SIZE};
            MatrixCursor cursor = new MatrixCursor(names);
            Object[] row = new Object[names.length];
            for (int i = 0; i < names.length; i++) {
                if (OpenableColumns.DISPLAY_NAME.equals(names[i])) row[i] = file.getName();
                else if (OpenableColumns.SIZE.equals(names[i])) row[i] = file.length();
            }
            cursor.addRow(row);
            return cursor;
        } catch (FileNotFoundException e) {
            // A rejected or missing file gives a null cursor rather than an exception.
            return null;
        }
    }

    private File file(Uri uri) throws FileNotFoundException {
        try {
            List<String> segments = uri.getPathSegments();
            // The Uri must have exactly two segments: a 36-character folder name of lowercase hex
            // digits and dashes, and a file name with no path separators.
            if (!ContentResolver.SCHEME_CONTENT.equals(uri.getScheme())
                    || !AUTHORITY.equals(uri.getAuthority()) || segments.size() != 2
                    || !segments.get(0).matches("[a-f0-9-]{36}")
                    || segments.get(1).contains("/") || segments.get(1).contains("\\"))
                throw new IOException();
            // The root is canonicalized so the prefix test below compares it with the equally
            // canonical target path.
            File root = new File(getContext().getCacheDir(), "shared-exports").getCanonicalFile();
            // Canonicalizing resolves ".." and symbolic links first; for example, a file name of
            // ".." resolves to the root itself, which fails the separator-suffixed prefix test.
            File file = new File(new File(root, segments.get(0)), segments.get(1)).getCanonicalFile();
            // The resolved file must stay inside the shared exports directory.
            if (!file.getPath().startsWith(root.getPath() + File.separator) || !file.isFile())
                throw new IOException();
            return file;
        } catch (IOException e) {
            // Every validation or I/O failure gives the same message, without saying which check
            // failed.
            throw new FileNotFoundException("Export unavailable");
        }
    }

    @Override public Uri insert(Uri uri, ContentValues values) {
        // Insert, update and delete are refused, so no caller can change the exports through this
        // provider.
        throw new UnsupportedOperationException("Read only");
    }
    @Override public int update(Uri uri, ContentValues values, String selection, String[] args) {
        throw new UnsupportedOperationException("Read only");
    }
    @Override public int delete(Uri uri, String selection, String[] args) {
        throw new UnsupportedOperationException("Read only");
    }
}
