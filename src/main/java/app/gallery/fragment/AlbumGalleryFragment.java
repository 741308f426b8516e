/*
 * Lists the images and videos of one album, or of all media when no album id was given, by handing
 * the base gallery loader a selection and its bound argument.
 */
package app.gallery.fragment;

import android.os.Bundle;
import android.provider.MediaStore;
import android.provider.MediaStore.Files.FileColumns;

/**
 * Clase que controla el fragmento que gestiona el contenido de la galería de imágenes de un álbum.
 */
public class AlbumGalleryFragment extends MediaGridFragment {
    /**
     * Bucket id read from the "idAlbum" argument; -1 means no album, which widens the query to all
     * media.
     */
    public long albumId;

    @Override
    public void onCreate(Bundle savedInstanceState){
        super.onCreate(savedInstanceState);

        Bundle arguments = getArguments();
        if(arguments != null) albumId=arguments.getLong("idAlbum",-1);
    }


    @Override
    public long getCollectionId(){
        return albumId;
    }

    @Override
    public String getSelection() {
        String selection;
        if(albumId != -1){
            selection = ("(" + FileColumns.MEDIA_TYPE + "=" + FileColumns.MEDIA_TYPE_IMAGE + " OR " + FileColumns.MEDIA_TYPE + "=" + FileColumns.MEDIA_TYPE_VIDEO + ")");
            selection += " AND ";
            selection += MediaStore.MediaColumns.BUCKET_ID;
            selection += "=?";
        }else selection = ("(" + FileColumns.MEDIA_TYPE + "=" + FileColumns.MEDIA_TYPE_IMAGE + " OR " + FileColumns.MEDIA_TYPE + "=" + FileColumns.MEDIA_TYPE_VIDEO + ")");

        return selection;
    }

    @Override
    public String[] getSelectionArgs() {
        // Binds the "?" that getSelection adds only when albumId is not -1, so the two must change
        // together; null matches the selection that has no placeholder.
        return (albumId != -1) ? new String[]{String.valueOf(albumId)} : null;
    }
}
