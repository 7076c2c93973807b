/*
 * Base type for items that carry a string id and a display name, with equality and hashing based
 * on the id and fluent setters that return the subclass type IMPL.
 */
package tenet.lib.base.types;

import tenet.lib.base.Interfaces;
import tenet.lib.base.utils.Utils;

public class BaseIdNamed<IMPL extends BaseIdNamed> implements Interfaces.IdNamed {
    public String id;
    public CharSequence name;

    @Override
    public CharSequence getName(){
        return name;
    }

    @Override
    public String getId() {
        return id;
    }

    public IMPL setIdAndName(String id) {
        return setIdAndNameStr(id, "::");
    }
    /**
     * del is a regular expression, and the id must contain it because parts[1] is read; for
     * example "42::Bob" gives id "42" and name "Bob".
     */
    public IMPL setIdAndNameStr(String id, String del) {
        String[] parts=id.split(del);
        return setIdAndName(parts[0], parts[1]);
    }
    public IMPL setIdAndName(String id, CharSequence name) {
        this.id = id;
        this.name = name;
        return getThis();
    }

    @Override
    public String toString() {
        return id+" "+name;
    }

    @Override
    public boolean equals(Object obj) {
        // Same-class objects with an id are equal by id alone; anything else falls back to identity.
        if(obj==null || obj.getClass()!=getClass() || getId()==null) return super.equals(obj);
        return getId().equals(((Interfaces.IdNamed) obj).getId());
    }

    @Override
    public int hashCode() {
        // Matches equals: items with equal ids hash alike, and items without an id keep identity
        // hashing.
        return getId()==null ? super.hashCode() : getId().hashCode();
    }

    public int findInIter(Iterable<IMPL> list) {
        return Utils.indexById(getId(), list);
    }

    @SuppressWarnings("unchecked")
    protected IMPL getThis() {
        return (IMPL) this;
    }
}
