/*
 * Settings for the default actions a worker offers on top of its own.
 */
package nl.zendefen.mms.core;

public class MMSDefaultActionsConfig {
}
