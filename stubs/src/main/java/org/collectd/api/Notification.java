package org.collectd.api;

/**
 * Stand-in (stubs/): a collectd notification, the type that Dispatcher names. Nothing of it is
 * called.
 */
public class Notification {
}
