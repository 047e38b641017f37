// Stand-in for an outside networking library (Fast Android Networking) that is not
// served: request priority.
package com.androidnetworking.common;

public enum Priority {
    LOW, MEDIUM, HIGH
}
