// Stand-in for Fast Android Networking's com.androidnetworking.common.Priority, written from this
// project's callers. OkHttp has no request priority, so ANRequest ignores the value.
package com.androidnetworking.common;

public enum Priority {
    /**
     * The library's Priority also has LOW, MEDIUM and IMMEDIATE; this stub has only HIGH.
     */
    HIGH
}
