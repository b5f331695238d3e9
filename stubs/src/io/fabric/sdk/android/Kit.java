// Stand-in for Fabric's Kit type (the crash-report service's SDK is not served): a plain kit with no behaviour.
package io.fabric.sdk.android;

public abstract class Kit {
}
