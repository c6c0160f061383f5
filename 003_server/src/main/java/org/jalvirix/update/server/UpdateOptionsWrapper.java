/*
 * Reads one ".updateOptions" JSON file twice, once as a raw key map and once as a typed
 * UpdateFileOptions, and merges it into a target options object. The map shows which keys the file
 * actually sets, and the typed copy supplies their converted values. BranchPackage writes wrappers
 * from the outermost folder inward, so later writes win for single values.
 */
package org.jalvirix.update.server;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.jalvirix.storage.JSonStorage;
import org.jalvirix.storage.TypeRef;
import org.jalvirix.storage.simplejson.mapper.ClassCache;
import org.jalvirix.storage.simplejson.mapper.Getter;
import org.jalvirix.storage.simplejson.mapper.Setter;
import org.jalvirix.update.exchange.UpdateFileOptions;
import org.jalvirix.utils.IO;

public class UpdateOptionsWrapper {

    /**
     * @param cfg
     * @throws IOException
     */
    public UpdateOptionsWrapper(File cfg) throws IOException {
        this.file = cfg;
        this.data = JSonStorage.restoreFromString(IO.readFileToString(cfg), new TypeRef<HashMap<String, Object>>() {
        }, null);
        this.updateOptions = JSonStorage.restoreFromString(IO.readFileToString(cfg), new TypeRef<UpdateFileOptions>() {
        }, null);

        // Either parse failing aborts with IOException, which BranchPackage turns into an invalid
        // branch.
        if (this.data == null || this.updateOptions == null) {
            throw new IOException("Could not deserialize " + cfg);
        }
    }

    private final File file;
    private final HashMap<String, Object> data;
    private final UpdateFileOptions updateOptions;

    /**
     * @param ret
     * @throws SecurityException
     * @throws NoSuchMethodException
     * @throws IOException
     * @throws IllegalArgumentException
     * @throws IllegalAccessException
     * @throws InvocationTargetException
     */
    public void write(UpdateFileOptions ret) throws SecurityException, NoSuchMethodException, IOException, IllegalArgumentException, IllegalAccessException, InvocationTargetException {

        ClassCache cc = ClassCache.getClassCache(UpdateFileOptions.class);
        Iterator<Map.Entry<String, Object>> it = this.data.entrySet().iterator();
        while (it.hasNext()) {
            Map.Entry<String, Object> next = it.next();
            // Each key must match both a getter and a setter on UpdateFileOptions, so a misspelled
            // key fails the whole branch.
            Setter setter = cc.getSetter(next.getKey());
            Getter getter = cc.getGetter(next.getKey());
            if (getter == null || setter == null) {
                throw new IOException("Invalid UpdateFileOptions Key: " + next.getKey() + " in " + this.file);
            }
            Object value = getter.getValue(this.updateOptions);

            // The first list found is set as-is, and later lists append their items. Removing
            // before adding moves an existing item to the end instead of duplicating it: [a,b]
            // merged with [b,c] gives [a,b,c], and with [a] gives [b,a].
            if (value instanceof ArrayList) {
                // Collect / merge arraylist values
                ArrayList<Object> lst = (ArrayList<Object>) getter.getValue(ret);
                if (lst == null) {
                    setter.setValue(ret, value);
                    continue;

                } else {
                    for (Object o : (ArrayList) value) {
                        lst.remove(o);// to clean dupes
                        lst.add(o);
                    }

                    continue;
                }

            } else {
                // overwrite single values
                setter.setValue(ret, value);
            }

        }
    }

}
