/*
 * Lists the fields a film search can target, each mapped to the query value that getWhere returns.
 */
package tenet.lib.tv.types;

public enum FilmsSearchWhere {
    ALL_FIELDS("go"),
    NAME("gofilm"),
    YEAR("goyear"),
    COUNTRY("gostate"),
    ACTOR("goactor"),
    REGISER("goreg");

    String mWhere ;

    FilmsSearchWhere(String where) {
        mWhere = where;
    }

    public String getWhere() {
        return mWhere;
    }

}
