// Stand-in for the Fast Android Networking library's request priority, with the one level the
// callers use.
package com.androidnetworking.common;

public enum Priority {
    HIGH
}
