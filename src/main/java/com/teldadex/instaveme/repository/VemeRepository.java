/*
 * Stores each veme as a JSON info file inside its own subdirectory, named after the veme id, under
 * one root directory. Reads walk the disk on every call and cache nothing, so getById and
 * deleteById rescan all subdirectories. Writes overwrite the info file, which is why update just
 * repeats insert.
 */
package com.teldadex.instaveme.repository;

import android.util.Log;

import com.teldadex.instaveme.data.Veme;
import com.teldadex.instaveme.data.VemeReader;
import com.teldadex.instaveme.data.VemeWriter;
import com.teldadex.instaveme.io.FileUtils;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public final class VemeRepository {

    public static final String VEMES_ROOT_DIRECTORY = "vemes";

    //region Private Data Members

    private File rootDirectory;
    private String rootDirectoryPath;

    //endregion

    //region Constructor(s)

    public VemeRepository(String rootDirectoryPath) {
        this.rootDirectoryPath = rootDirectoryPath;
        this.rootDirectory = new File(rootDirectoryPath);
    }

    //endregion

    //region Public Methods

    public String getRootDirectoryPath() {
        return this.rootDirectoryPath;
    }

    /**
     * Returns an empty array when the root directory is missing. Plain files at the top level and
     * subdirectories without an info file are skipped.
     */
    public Veme[] getAll() {

        List<Veme> vemes = new ArrayList<>();

        if (this.rootDirectory.exists()) {

            // iterate through subdirectories and look for 'veme.json' files
            for (File vemeDirectory : this.rootDirectory.listFiles()) {
                if (vemeDirectory.isDirectory()) {

                    File vemeFile = new File(vemeDirectory, Veme.VEME_INFO_FILE);

                    if (vemeFile.exists()) {
                        // A file that fails to load comes back as null and is left out, so one bad
                        // veme does not hide the others.
                        Veme veme = loadVemeFile(vemeFile.getPath());
                        if (veme != null) {
                            vemes.add(veme);
                        }
                    }
                }
            }
        }

        return vemes.toArray(new Veme[0]);
    }

    public Veme getById(String vemeId) {
        Veme result = null;

        for (Veme veme : getAll()) {
            // Ids match without regard to case, and the first match in listing order wins. Null is
            // returned when nothing matches.
            if (veme.getVemeId().equalsIgnoreCase(vemeId)) {
                result = veme;
                break;
            }
        }

        return result;
    }

    /**
     * Any info file already stored under this id is replaced. mkdirs also creates the root
     * directory when it does not exist yet.
     */
    public void insert(Veme veme) throws IOException {

        // subdirectory named after the vemeId
        File vemeDirectory = new File(this.rootDirectory, veme.getVemeId());

        // 'veme.json' metadata file in the subdirectory
        File vemeFile = new File(vemeDirectory, Veme.VEME_INFO_FILE);

        // create subdirectory (and parent directory) if one doesn't exist
        vemeDirectory.mkdirs();

        // serialize Veme to json
        VemeWriter.writeJson(vemeFile.getPath(), veme);
    }

    public void update(Veme veme) throws IOException {
        insert(veme);
    }

    public void delete(Veme veme) {

        // get subdirectory with the vemeId name
        File vemeDirectory = new File(this.rootDirectory, veme.getVemeId());

        if (vemeDirectory.exists()) {
            // Removes the whole subdirectory, so any other files kept beside the info file go with
            // it.
            FileUtils.deleteRecursive(vemeDirectory);
        }
    }

    public void deleteById(String vemeId) {

        // The directory name is built from the stored id, so an id given in different case still
        // finds it.
        Veme veme = getById(vemeId);

        if (veme != null) {
            delete(veme);
        }
    }

    //endregion

    //region Private Methods

    private Veme loadVemeFile(String filePath) {

        // Logs the path and reason and returns null on any read failure, so callers get null
        // rather than an exception.
        Veme veme = null;
        try {
            veme = VemeReader.readJson(filePath);
        } catch (Exception ex) {
            Log.e(
                    getClass().getName(),
                    String.format("unable to load veme: %s (reason: %s)", filePath, ex.getMessage()));
        }

        return veme;
    }

    //endregion
}
