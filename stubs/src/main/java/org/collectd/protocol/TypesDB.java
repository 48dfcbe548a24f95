package org.collectd.protocol;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.collectd.api.DataSource;

/**
 * Stand-in (stubs/): reads a file in collectd's types.db format, one type a line:
 * "name ds:TYPE:min:max, ds:TYPE:min:max". A data source may carry two more fields,
 * ":formula:unit". Blank lines and lines starting with '#' are skipped.
 */
public class TypesDB {

    private static String pathTypes;
    private static TypesDB instance;

    private final Map<String, List<DataSource>> types = new HashMap<String, List<DataSource>>();

    /**
     * The file is read at the next getInstance.
     */
    public static synchronized void setPathTypes(String path) {
        pathTypes = path;
        instance = null;
    }

    public static synchronized TypesDB getInstance() throws IOException {
        if (instance == null) {
            TypesDB db = new TypesDB();
            BufferedReader reader = new BufferedReader(new FileReader(pathTypes));
            try {
                String line;
                while ((line = reader.readLine()) != null) {
                    line = line.trim();
                    if (line.isEmpty() || line.startsWith("#")) {
                        continue;
                    }
                    String[] nameAndSources = line.split("\\s+", 2);
                    List<DataSource> sources = new ArrayList<DataSource>();
                    for (String source : nameAndSources[1].split(",")) {
                        String[] fields = source.trim().split(":");
                        sources.add(new DataSource(fields[0], fields.length > 4 ? fields[4] : "null",
                                fields.length > 5 ? fields[5] : "null"));
                    }
                    db.types.put(nameAndSources[0], sources);
                }
            } finally {
                reader.close();
            }
            instance = db;
        }
        return instance;
    }

    /**
     * The type's data sources in order, or null for an unknown type.
     */
    public List<DataSource> getType(String type) {
        return types.get(type);
    }
}
