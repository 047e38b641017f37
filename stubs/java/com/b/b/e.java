// Stand-in for an outside networking library that is not served: request priority.
package com.b.b;

public enum e {
    LOW, MEDIUM, HIGH
}
