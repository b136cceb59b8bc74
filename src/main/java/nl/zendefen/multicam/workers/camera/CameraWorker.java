/*
 * Declares an empty package-private class with no members.
 */
package nl.zendefen.multicam.workers.camera;

class CameraWorker {}
