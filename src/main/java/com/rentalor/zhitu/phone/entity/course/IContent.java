/*
 * Lets entries in a mixed list report one of four type codes through getType.
 */
package com.rentalor.zhitu.phone.entity.course;

public interface IContent {

	public static final int TYPE_CHAPTER = 0;
	public static final int TYPE_LECTURE = 1;
	public static final int TYPE_TEST = 2;
	public static final int TYPE_SECTION = 3;
	
	public int getType();
}
