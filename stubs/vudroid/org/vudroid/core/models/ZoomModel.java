package org.vudroid.core.models;

/** Stand-in for vudroid's zoom model; the stand-in pages are shown at one zoom only. */
public class ZoomModel extends EventDispatcher {
}
