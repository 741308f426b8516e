package app.gallery.ui;

import es.telsarix.simplegallery.EditorImagen;

/**
 * Oyente del guardado de la imagen de EditorImagen.
 */
public class ImageSaveCallback implements EditorImagen.GuardarBitmapFichero.OyenteEdicion {
    /**
     * Keeps the EditorImagen passed in, and nothing else.
     */
    public final EditorImagen editorImagen;

    public ImageSaveCallback(EditorImagen editor) {
        this.editorImagen = editor;
    }
}
