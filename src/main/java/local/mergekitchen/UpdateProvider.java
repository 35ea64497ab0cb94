/*
 * Serves one downloaded update package, update-ready.apk in the app's files directory, read-only
 * through a single fixed URI. openFile and query both resolve the file through file(uri). Insert,
 * update and delete are unsupported.
 */
package local.mergekitchen;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.provider.OpenableColumns;

import java.io.File;
import java.io.FileNotFoundException;

public final class UpdateProvider extends ContentProvider {
    @Override public boolean onCreate(){return true;}
    private File file(Uri uri) throws FileNotFoundException {
        // Only this authority with the exact path "/update.apk" resolves; any other URI counts as
        // not found.
        if(!"local.mergekitchen.updates".equals(uri.getAuthority())||!"/update.apk".equals(uri.getPath()))throw new FileNotFoundException();
        File file=new File(getContext().getFilesDir(),"update-ready.apk");
        // Until the file exists, openFile throws and query returns null.
        if(!file.isFile())throw new FileNotFoundException();
        return file;
    }
    @Override public String getType(Uri uri){return "application/vnd.android.package-archive";}
    @Override public ParcelFileDescriptor openFile(Uri uri,String mode)throws FileNotFoundException{
        // Any mode other than "r" is refused, including "rw".
        if(!"r".equals(mode))throw new FileNotFoundException();
        return ParcelFileDescriptor.open(file(uri),ParcelFileDescriptor.MODE_READ_ONLY);
    }
    @Override public Cursor query(Uri uri,String[] projection,String selection,String[] selectionArgs,String sort){
        // Any failure, including a missing file, yields a null cursor instead of an exception.
        try{
            // A null projection defaults to display name and size; requested columns other than
            // these two stay null in the row.
            File file=file(uri); String[] columns=projection==null?new String[]{OpenableColumns.DISPLAY_NAME,OpenableColumns.SIZE}:projection;
            MatrixCursor c=new MatrixCursor(columns); Object[] row=new Object[columns.length];
            for(int i=0;i<columns.length;i++){if(OpenableColumns.DISPLAY_NAME.equals(columns[i]))row[i]="美味合合-更新.apk"; else if(OpenableColumns.SIZE.equals(columns[i]))row[i]=file.length();}
            c.addRow(row); return c;
        }catch(Exception ex){return null;}
    }
    @Override public Uri insert(Uri uri,ContentValues values){throw new UnsupportedOperationException();}
    @Override public int update(Uri uri,ContentValues values,String selection,String[] args){throw new UnsupportedOperationException();}
    @Override public int delete(Uri uri,String selection,String[] args){throw new UnsupportedOperationException();}
}
