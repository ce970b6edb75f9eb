package com.microtechmd.blecomm.parser;

/** Stand-in (see AidexXParser): a pushed reading with its state. */
public class AidexXInstantHistoryEntity {
    private final AidexXAbstractEntity abstractEntity;
    private final AidexXHistoryEntity history;

    public AidexXInstantHistoryEntity(AidexXAbstractEntity abstractEntity, AidexXHistoryEntity history) {
        this.abstractEntity = abstractEntity;
        this.history = history;
    }

    public AidexXAbstractEntity getAbstractEntity() { return abstractEntity; }
    public AidexXHistoryEntity getHistory() { return history; }
}
