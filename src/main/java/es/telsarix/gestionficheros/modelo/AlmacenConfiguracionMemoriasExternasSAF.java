package es.telsarix.gestionficheros.modelo;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.provider.MediaStore;

import androidx.documentfile.provider.DocumentFile;
import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleObserver;
import androidx.lifecycle.LifecycleOwner;
import androidx.lifecycle.OnLifecycleEvent;

import app.storage.saf.PreferenceStore;
import app.storage.saf.SafFileManager;
import app.storage2.StorageRoot;
import app.storage2.StorageRootComparator;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Keeps the external memory roots, each with a priority. They are loaded from preferences on
 * construction and written back on ON_DESTROY only when something changed.
 */
public class AlmacenConfiguracionMemoriasExternasSAF implements LifecycleObserver {

    public Context appContext;
    public PreferenceStore prefs;
    public List<StorageRoot> memories;

    /* Usado para saber se cambiámolo algo (por tanto neixesario gardar os datos ao sair). */
    public boolean dirty;

    public AlmacenConfiguracionMemoriasExternasSAF(Context context, LifecycleOwner owner, PreferenceStore prefs) {
        this.appContext = context.getApplicationContext();
        // Registering as an observer is what makes guardarEstado run when the owner is destroyed.
        owner.getLifecycle().addObserver(this);

        this.prefs = prefs;
        this.dirty = false;
        prefs.openPreferences(this.appContext, "ficheroPrefsConfiguracionesMemoriasExternas", false);
        // Each stored string is written by guardarEstado as priority;;uri. A missing set gives an
        // empty list.
        Set<String> set = prefs.prefs.getStringSet(
                "clavePrefsConfiguracionesMemoriasExternas", null);

        List<String> al = new ArrayList<>();
        if (set != null) {
            al.addAll(set);
        }

        List<StorageRoot> l = new ArrayList<>();

        if (al.size() > 0) {
            for (String s : al) {
                l.add(new StorageRoot(s));
            }

            // Priorities are normalised only with two or more entries; a single entry keeps its
            // stored value.
            if (l.size() > 1) {
                int peso = 0; // Úsase abaixo.
                int elemAtual = 0; // idem.
                // Ordenamos de ser preciso...
                if (l.size() > 1) {
                    // The stored set keeps no order, so the list order comes only from this sort.
                    Collections.sort(l, new StorageRootComparator(this));
                    // Peso do primeiro elemento tras ordenar.
                    elemAtual = l.get(0).index;
                    Collections.reverse(l);

                    // If no priority is positive, the loop ends with peso holding the last value
                    // seen, which is not positive.
                    if (elemAtual == 999) {
                        // Primeiro peso positivo na orde inversa.
                        for (StorageRoot me : l) {
                            peso = me.index;
                            if (peso > 0) {
                                break;
                            } else {
                                continue;
                            }
                        }

                        // Repoñemos a orde anterior.
                        Collections.reverse(l);

                        // When peso itself is 999, only the leading run of 999 entries is reset to
                        // 1; later entries keep their values.
                        if (peso == 999) {
                            // Os elementos iniciais con peso 999 pasan a ter peso 1.
                            for (StorageRoot me : l) {
                                if (me.index == 999) {
                                    me.setIndex(1);
                                    continue;
                                } else {
                                    break;
                                }
                            }
                        } else {
                            // Escálanse os pesos co peso atopado.
                            for (StorageRoot me : l) {
                                // Example: with peso 10, priorities 999, 25 and 10 become 100, 3
                                // and 1.
                                me.setIndex((int) Math.ceil(me.index / (double) peso));
                            }
                        }
                    } else {
                        // Peso do primeiro elemento na orde inversa.
                        peso = l.get(0).index;

                        // Repoñemos a orde anterior.
                        Collections.reverse(l);

                        // Example: priorities 7, 5 and 3, with 3 last in the sorted list, become
                        // 4, 2 and 0. Nothing changes when that last value is zero or negative.
                        if (peso > 0) {
                            for (StorageRoot me : l) {
                                me.setIndex(me.index - peso);
                            }
                        }
                    }
                }
            }
        }

        this.memories = l;
    }

    /**
     * Tries each memory in list order and returns the first document reached through relativePath,
     * raising that memory's priority. Throws SecurityException when no memory gives access,
     * including when there are none.
     */
    public DocumentFile findDocumentFile(Context context, Uri prevTree,
                                      String relativePath, boolean virtualFile) {
        // A leading slash yields an empty first part, and split drops trailing empty parts.
        String[] partes = relativePath.split("\\/");

        for (StorageRoot me : memories) {
            DocumentFile sec = DocumentFile.fromTreeUri(context.getApplicationContext(), me.uri);
            DocumentFile df = null;
            boolean extracted = false;

            for (int i = 0; i < partes.length; i++) {
                // A null result does not end the walk; the next part is looked up from sec again.
                if (df == null) {
                    df = sec.findFile(partes[i]);
                } else {
                    df = df.findFile(partes[i]);
                }

                // A penúltima parte non se atopou.
                if (i == partes.length - 2 && df == null) {
                    // Only set at the second-to-last part. With a single part, extracted stays
                    // false, so partes.length - 2 below is never reached.
                    extracted = true;
                }
            }

            if (virtualFile && df == null) {
                // A propia raíz pode ser o elemento buscado.
                String path = sec.getName();

                if (path != null && path.equals(partes[partes.length - 1])) {
                    df = sec;
                    extracted = false;
                }
            }

            if (df != null) {
                // Conprobación de que non se saíu da árbore da memoria.
                if (extracted && df.isFile()) {
                    String path = sec.getName();

                    if (path != null && !path.equals(partes[partes.length - 2])) {
                        // Seguimos coa seguinte memoria.
                        continue;
                    }
                }

                // O documento debe estar dentro da árbore indicada.
                if (prevTree != null) {
                    // An exception here, such as a Uri path without ':' in isUriWithinTree, skips
                    // this memory rather than failing the lookup.
                    try {
                        if (!isUriWithinTree(context, prevTree, df.getUri())) {
                            continue;
                        }
                    } catch (Exception e) {
                        // Non se puido comprobar: probamos coa seguinte memoria.
                        continue;
                    }
                }

                // Acceso conseguido: subimos a súa prioridade na lista.
                me.setIndex(me.index + 1);
                // Marks the list for saving in guardarEstado.
                this.dirty = true;
                return df;
            }
        }

        // Ningunha memoria dá acceso ao elemento.
        throw new SecurityException();
    }

    @OnLifecycleEvent(Lifecycle.Event.ON_DESTROY)
    public void guardarEstado() {
        // Nothing is written unless findDocumentFile changed a priority.
        if (this.dirty) {
            // Se se modificou algo cómpre gardalo.
            PreferenceStore prefs = this.prefs;
            Context context = this.appContext;

            // Transformamos os datos de preferencias neste almacén nun Set<String>.
            List<StorageRoot> l = this.memories;
            List<String> aux = new ArrayList<>();

            for (StorageRoot me : l) {
                // This is the same priority;;uri format the constructor reads.
                aux.add(me.index + ";;" +
                        me.uri.toString());
            }

            // With no entries nothing is written, so the previously stored set stays; dirty is
            // still reset.
            if (aux.size() > 0) {
                prefs.openPreferences(context, "ficheroPrefsConfiguracionesMemoriasExternas", true);
                // Entries with the same priority and Uri collapse into one.
                Set<String> appPrefs = new HashSet<>(aux);
                prefs.editor.putStringSet(
                        "clavePrefsConfiguracionesMemoriasExternas", appPrefs);
                prefs.editor.apply();
            }

            this.dirty = false;
        }
    }

    /**
     * Comproba se {@code descendant} está na mesma memoria que {@code self}. Cando se coñece a
     * ruta real de {@code self}, compróbase ademais que as súas carpetas coincidan coa ruta de
     * {@code descendant}.
     *
     * @param self       o Uri de referencia.
     * @param descendant o Uri do documento a comprobar.
     * @return true se {@code descendant} pertence a {@code self}.
     */
    public static boolean isUriWithinTree(Context context, Uri self,
                                          Uri descendant) {
        // Returns false when descendant is null or self is a file Uri.
        if (descendant != null && !SafFileManager.isFileUri(self)) {
            int kind = SafFileManager.getUriKind(context, self);
            String selfPath = null;
            // Se é certo compáranse só os prefixos de memoria dos dous Uri.
            boolean compareVolumes;

            if (kind == 1) {
                compareVolumes = true;
            } else if (kind == -1 && Build.VERSION.SDK_INT >= 26) {
                try {
                    // MediaStore.getDocumentUri exists from API 26. On failure self keeps its
                    // value, and a null result means not within.
                    self = MediaStore.getDocumentUri(context, self);
                } catch (Exception e) {
                    // Mantense o Uri orixinal.
                }

                if (self == null) {
                    return false;
                }
                compareVolumes = true;
            } else if (kind == 0 && Build.VERSION.SDK_INT < 26) {
                ContentResolver resolver = context.getContentResolver();
                String[] projection = { MediaStore.Files.FileColumns.DATA };

                if (resolver == null) {
                    return false;
                }

                // Reads the DATA column for the real path. When nothing is found, the prefix
                // comparison is used instead.
                try (Cursor cursor = resolver.query(self, projection,
                        null, null, null)) {
                    if (cursor != null && !cursor.isClosed() && cursor.moveToFirst()) {
                        int columnIndex = cursor.getColumnIndex(
                                MediaStore.Files.FileColumns.DATA);

                        if (columnIndex != -1) {
                            selfPath = cursor.getString(columnIndex);
                        }
                    }
                } catch (Exception e) {
                    // Sen ruta real.
                }

                compareVolumes = selfPath == null;
            } else {
                compareVolumes = true;
            }

            // Prefixo do Uri do documento ata o primeiro ":".
            String descendantPrefix = descendant.getPath();
            // The path must contain ':'; otherwise substring(0, -1) throws. Example:
            // /tree/primary:DCIM gives /tree/primary.
            if (descendantPrefix != null) {
                descendantPrefix = descendantPrefix.substring(0, descendantPrefix.indexOf(":"));
            }

            if (compareVolumes) {
                String selfUriPath = self.getPath();
                if (selfUriPath != null && descendantPrefix != null) {
                    // The same ':' rule applies to self. An empty prefix never matches.
                    String selfPrefix = selfUriPath.substring(0, selfUriPath.indexOf(":"));
                    return !selfPrefix.isEmpty() && selfPrefix.equals(descendantPrefix);
                }
            } else if (descendantPrefix != null) {
                // The last segment of the prefix, such as primary from /tree/primary, must appear
                // as a folder in selfPath.
                String volumeName = descendantPrefix.substring(descendantPrefix.lastIndexOf("/") + 1);
                String relativePath = SafFileManager.uriToPath(descendant);

                if (volumeName != null && selfPath != null && selfPath.contains(volumeName)) {
                    String[] selfParts = selfPath.split("/");
                    if (selfParts != null && selfParts.length > 0) {
                        // Posición da carpeta da memoria na ruta real.
                        int volumeIndex = -1;
                        for (int i = 0; i < selfParts.length; i++) {
                            if (volumeName.equals(selfParts[i])) {
                                volumeIndex = i;
                                break;
                            }
                        }

                        if (volumeIndex != -1) {
                            String[] relativeParts = relativePath.split("/");
                            if (relativeParts != null && relativeParts.length > 0) {
                                // As carpetas seguintes deben coincidir coa ruta do documento.
                                for (int i = volumeIndex + 1, j = 0; i < selfParts.length - 1; i++, j++) {
                                    if (relativeParts.length <= j) {
                                        return false;
                                    }
                                    if (!selfParts[i].equals(relativeParts[j])) {
                                        return false;
                                    }
                                }
                                return true;
                            }
                        }
                        return false;
                    }
                }
            }
        }

        return false;
    }
}
