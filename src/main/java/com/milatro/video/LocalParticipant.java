/*
 * Keeps the local user's id, fixed by the constructor, and three permission flags that start false
 * and are set later through setters; getId returns the userId field. Nothing in this class checks
 * the flags before acting, so they only record what was granted.
 */
package com.milatro.video;

/**
 * The local user in a video room, with the permissions the server granted on joining.
 */
public class LocalParticipant {
    public String userId;
    /**
     * Read through isPermissionControlRoom; stays false until setPermissionControlRoom is called.
     */
    public boolean permissionControlRoom;
    public boolean permissionPublish;
    public boolean permissionSubscribe;

    public LocalParticipant(String userId) {
        this.userId = userId;
    }

    public String getId() {
        return userId;
    }

    public boolean isPermissionControlRoom() {
        return permissionControlRoom;
    }

    public void setPermissionControlRoom(boolean permissionControlRoom) {
        this.permissionControlRoom = permissionControlRoom;
    }

    public boolean isPermissionPublish() {
        return permissionPublish;
    }

    public void setPermissionPublish(boolean permissionPublish) {
        this.permissionPublish = permissionPublish;
    }

    public boolean isPermissionSubscribe() {
        return permissionSubscribe;
    }

    public void setPermissionSubscribe(boolean permissionSubscribe) {
        this.permissionSubscribe = permissionSubscribe;
    }
}
