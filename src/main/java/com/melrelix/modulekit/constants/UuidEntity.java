/*
 * Groups the three UUIDs a connection uses: the service, the characteristic that is written to,
 * and the one that notifies. Each stays null until its setter is called.
 */
package com.melrelix.modulekit.constants;

import java.util.UUID;

/**
 * The service, write and notify UUIDs found on a connected module.
 */
public class UuidEntity {

    private UUID serviceUUID;
    private UUID writeUUID;
    private UUID notifyUUID;

    public UUID getServiceUUID() {
        return serviceUUID;
    }

    public void setServiceUUID(UUID serviceUUID) {
        this.serviceUUID = serviceUUID;
    }

    public UUID getWriteUUID() {
        return writeUUID;
    }

    public void setWriteUUID(UUID writeUUID) {
        this.writeUUID = writeUUID;
    }

    public UUID getNotifyUUID() {
        return notifyUUID;
    }

    public void setNotifyUUID(UUID notifyUUID) {
        this.notifyUUID = notifyUUID;
    }
}
