/*
 * Holds one parsed status entry as plain public fields that callers fill and read directly; unset
 * strings stay null, both flags start false, and toString prints every field for logs.
 */
package com.lorlabex.cms;

/**
 * One entry of a server status list (activity, personalized gift or activity entry): its server
 * type, page path, red dot, whether its entrance shows, and, for activity entries, its own host.
 */
public class KGCmsInfo {
    public String type;
    public String path;
    public String serverDomain;
    public boolean hasRedDot;
    public boolean isShowEntrance;

    @Override
    public String toString() {
        return "KGCmsInfo{type=" + type + ", path=" + path + ", serverDomain=" + serverDomain
                + ", hasRedDot=" + hasRedDot + ", isShowEntrance=" + isShowEntrance + "}";
    }
}
