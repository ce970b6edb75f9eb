package com.microtechmd.blecomm.parser;

import java.util.List;

/** Stand-in (see AidexXParser): a broadcast, its state and newest-first readings. */
public class AidexXBroadcastEntity {
    private final AidexXAbstractEntity abstractEntity;
    private final List<AidexXHistoryEntity> history;

    public AidexXBroadcastEntity(AidexXAbstractEntity abstractEntity, List<AidexXHistoryEntity> history) {
        this.abstractEntity = abstractEntity;
        this.history = history;
    }

    public AidexXAbstractEntity getAbstractEntity() { return abstractEntity; }
    public List<AidexXHistoryEntity> getHistory() { return history; }
}
