/*
 * Names three heartbeat states with fixed integer codes 0, 1 and 2, read back through getValue,
 * and adds static checks that compare a status by identity.
 */
package com.caltelix.aviation.esb.client.heartbeat;

/**
 * This class represent a enum of the heartbeat status.
 * It has three elements: online, offline and timeout
 */
public enum HeartbeatStatus {

    online(0), offline(1), timeout(2);

    private int status = 0;

    HeartbeatStatus(int status) {
        this.status = status;
    }

    public int getValue() {
        return this.status;
    }

    /**
     * Each check uses ==, so a null argument returns false rather than throwing.
     */
    public static boolean isOnline(HeartbeatStatus status) {
        if (status == online) {
            return true;
        } else {
            return false;
        }
    }
    
    public static boolean isOffline(HeartbeatStatus status) {
        if (status == offline) {
            return true;
        } else {
            return false;
        }
    }
    public static boolean isTimeout(HeartbeatStatus status) {
        if (status == timeout) {
            return true;
        } else {
            return false;
        }
    }
}
