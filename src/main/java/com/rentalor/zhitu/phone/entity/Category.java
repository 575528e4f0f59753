/*
 * Holds a category's id, name and url; toPrint returns id and name as one string, leaving url out.
 */
package com.rentalor.zhitu.phone.entity;

public class Category {
	public String id;
	public String name;
	public String url;
	
	public String toPrint(){
		return "id= " +id+", "+"name= " +name+"; ";
	}
}
