package com.microtechmd.blecomm.entity;

/** Stand-in (see com.microtechmd.blecomm.BleAdapter): one reply or notification of a transmitter. */
public class BleMessage {
    private final int operation;
    private final boolean success;
    private final byte[] data;
    private final int messageState;

    public BleMessage(int operation, boolean success, byte[] data, int messageState) {
        this.operation = operation;
        this.success = success;
        this.data = data == null ? new byte[0] : data;
        this.messageState = messageState;
    }

    public int getOperation() { return operation; }
    public boolean isSuccess() { return success; }
    public byte[] getData() { return data; }
    public int getMessageState() { return messageState; }

    @Override
    public String toString() {
        return "BleMessage(operation=" + operation + ", success=" + success + ", size=" + data.length + ", state=" + messageState + ")";
    }
}
