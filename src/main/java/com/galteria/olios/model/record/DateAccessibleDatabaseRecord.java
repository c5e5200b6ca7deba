/*
 * Record whose nullable created and modified times the date field sets read and write.
 */
package com.galteria.olios.model.record;

public interface DateAccessibleDatabaseRecord extends DatabaseRecord {
    public void setDateModified(Long dateModified);

    public void setDateCreated(Long dateCreated);

    public Long getDateModified();

    public Long getDateCreated();
}
