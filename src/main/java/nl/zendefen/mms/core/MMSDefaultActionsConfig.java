/*
 * Settings for the default actions a worker offers on top of its own. The workers here offer none
 * of their own defaults yet, so it holds no settings; callers pass a new instance.
 */
package nl.zendefen.mms.core;

public class MMSDefaultActionsConfig {
}
