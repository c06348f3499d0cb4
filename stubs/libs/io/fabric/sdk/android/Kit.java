// Stand-in for the Fabric kit base class (analytics): a plain marker type.
package io.fabric.sdk.android;

/**
 * Declares none of the library's abstract kit methods.
 */
public abstract class Kit {
}
