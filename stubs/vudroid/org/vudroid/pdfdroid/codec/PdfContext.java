package org.vudroid.pdfdroid.codec;

/**
 * Stand-in for vudroid's PDF codec (a renderer, not rebuilt): it marks the documents that
 * DecodeServiceBase opens as PDF files.
 */
public class PdfContext {
}
