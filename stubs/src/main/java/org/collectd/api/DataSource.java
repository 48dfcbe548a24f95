package org.collectd.api;

/**
 * Stand-in (stubs/): one data source of a collectd type, as the types DB file describes it. The
 * formula and unit are the string "null" when the file gives none.
 */
public class DataSource {

    private final String name;
    private final String formule;
    private final String unite;

    public DataSource(String name, String formule, String unite) {
        this.name = name;
        this.formule = formule;
        this.unite = unite;
    }

    public String getName() {
        return name;
    }

    public String get_formule() {
        return formule;
    }

    public String get_unite() {
        return unite;
    }
}
