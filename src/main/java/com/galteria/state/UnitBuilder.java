/*
 * Collects Unit fields through chainable setters and copies them into a new Unit on build,
 * including a version number applied through the Unit's inherited setter.
 */
package com.galteria.state;

public class UnitBuilder {
    protected String id;
    protected Product product;
    protected User user;
    protected Look current_look;
    protected Firmware firmware;
    /**
     * Primitive, so a builder whose version number was never set passes 0 to the Unit.
     */
    private long versionNumber;

    /**
     * Private, so builders come only from anUnit or but.
     */
    private UnitBuilder() {
    }

    public static UnitBuilder anUnit() {
        return new UnitBuilder();
    }

    public UnitBuilder setId(String id) {
        this.id = id;
        return this;
    }

    public UnitBuilder setProduct(Product product) {
        this.product = product;
        return this;
    }

    public UnitBuilder setUser(User user) {
        this.user = user;
        return this;
    }

    public UnitBuilder setCurrent_look(Look current_look) {
        this.current_look = current_look;
        return this;
    }

    public UnitBuilder setFirmware(Firmware f) {
        this.firmware = f;
        return this;
    }

    public UnitBuilder setVersionNumber(long versionNumber) {
        this.versionNumber = versionNumber;
        return this;
    }

    /**
     * Returns a separate builder with the same values, so later setters on either one leave the
     * other unchanged; nested objects are shared by reference, not copied.
     */
    public UnitBuilder but() {
        return anUnit().setId(id).setProduct(product).setUser(user).setCurrent_look(current_look).setFirmware(firmware).setVersionNumber(versionNumber);
    }

    /**
     * Sets id but not unitId, so the Unit's getUnitId falls back to id. Each call makes a new
     * Unit, but Units from one builder share their nested objects.
     */
    public Unit build() {
        Unit unit = new Unit();
        unit.setId(id);
        unit.setProduct(product);
        unit.setUser(user);
        unit.setCurrent_look(current_look);
        unit.setFirmware(firmware);
        unit.setVersionNumber(versionNumber);
        return unit;
    }
}
