/*
 * A Page of Media items, with an enum naming two filter choices: image and other.
 */
package com.cybenex.prace.model;

public class GalleryPage extends Page<Media> {

	public enum FilterOption {
		image, other
	}
}
