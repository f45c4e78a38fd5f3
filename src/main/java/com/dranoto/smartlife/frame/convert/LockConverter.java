/*
 * Copies a deserialized LockInfo into a Lock model field by field; boxed fields that may be absent
 * are copied only when non-null, so Lock keeps its own values for them, while desc, vendor, mac
 * and key, which becomes the password, are copied even when null.
 */
package com.dranoto.smartlife.frame.convert;

import com.dranoto.smartlife.frame.model.Lock;
import com.dranoto.smartlife.frame.protocol.LockInfo;

public final class LockConverter {

    public static Lock toLock(LockInfo lockInfo) {
        final Lock lock = new Lock();
        lock.setId(lockInfo.lockId);
        if (null != lockInfo.fwVersion) {
            lock.setFwVersion(lockInfo.fwVersion);
        }
        if (null != lockInfo.devId) {
            lock.setDevId(lockInfo.devId);
        }
        if (null != lockInfo.devType) {
            lock.setDevType(lockInfo.devType);
        }
        if (null != lockInfo.type) {
            lock.setType(lockInfo.type);
        }
        lock.setDesc(lockInfo.desc);
        lock.setPassword(lockInfo.key);
        lock.setVendor(lockInfo.vendor);
        lock.setMac(lockInfo.mac);
        if (null != lockInfo.expire) {
            lock.setExpire(lockInfo.expire);
        }
        return lock;
    }
}
