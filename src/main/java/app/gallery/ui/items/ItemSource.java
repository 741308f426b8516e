package app.gallery.ui.items;

/**
 * El origen de los elementos que muestran las páginas del visualizador (el adaptador del
 * ViewPager2). Una página de vídeo lo guarda para registrarse en él como {@link Listener}.
 */
public interface ItemSource {
}
