/*
 * Wraps a nearest promo or discount with a type tag; the no-argument form means nothing was found.
 */
package com.melvetra.pushcard.entities;

public class NearestObjectInfo {

    private ObjectType type;
    private Object object;

    public NearestObjectInfo() {
        this.type = ObjectType.NOTHING;
        this.object = null;
    }

    public NearestObjectInfo(ObjectType type, Object object) {
        this.type = type;
        this.object = object;
    }

    /**
     * Both checks are needed: a type other than NOTHING with a null object still counts as unset.
     */
    public boolean isSet() {
        return type != ObjectType.NOTHING && object != null;
    }

    public ObjectType getType() {
        return type;
    }

    /**
     * Check getType first; calling the getter that does not match the stored object throws
     * ClassCastException.
     */
    public CompanyWithPromo getPromo() {
        return (CompanyWithPromo) object;
    }

    public FullDiscount getDiscount() {
        return (FullDiscount) object;
    }

    public enum ObjectType {
        PROMO, DISCOUNT, NOTHING
    }
}
